/*
 * Holds one cross-promotion entry and parses the server reply into a list of them. parseApiData
 * reads a shared size and position from the data object, updates the static PAD_PERCENT and
 * INTERVAL that other code reads, and creates one entry per list item. The getters turn null
 * strings into empty ones and scale sizes and positions by a display density.
 */
package com.seldalia.play68appsdk.lib;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

@SuppressWarnings("all")
public class CrossingData {
    /**
     * These are process-wide values, overwritten by each successful parse that carries the key and
     * otherwise kept at their last value.
     */
    public static double PAD_PERCENT = 1;
    public static int INTERVAL = 0;

    private final String videoUri;
    private final String videoPic;
    private final String mTitle;
    private final String mMessage;
    private final String jumpUrl;
    private final String packageName;
    private int mWidth;
    private int mHeight;
    private final int x;
    private final int y;
    
    public CrossingData(String videoUrl, String videoPic, String title,
                        String message, String jumpUrl,
                        String packageName, int width, int height, int x, int y) {
        this.videoUri = videoUrl;
        this.videoPic = videoPic;
        this.mTitle = title;
        this.mMessage = message;
        this.jumpUrl = jumpUrl;
        this.packageName = packageName;
        this.mWidth = width;
        this.mHeight = height;
        this.x = x;
        this.y = y;
    }
    
    public String getVideoUri() {
        return videoUri == null ? "" : videoUri;
    }
    
    public String getVideoPic() {
        return videoPic == null ? "" : videoPic;
    }
    
    public String getTitle() {
        return mTitle == null ? "" : mTitle;
    }
    
    public String getMessage() {
        return mMessage == null ? "" : mMessage;
    }
    
    public String getJumpUrl() {
        return jumpUrl == null ? "" : jumpUrl;
    }
    
    public String getPackageName() {
        return packageName == null ? "" : packageName;
    }
    
    /**
     * A zero width is replaced by 200 and stored. With width 0 and density 2.0 the result is 400
     * pixels; a density of zero or less returns the unscaled value.
     */
    public int getWidth(float density) {
        if (mWidth == 0) mWidth = 200;
        return density > 0 ? (int)(mWidth * density) : mWidth;
    }
    
    public int getHeight(float density) {
        if (mHeight == 0) mHeight = 200;
        return density > 0 ? (int)(mHeight * density) : mHeight;
    }
    
    /**
     * Position is scaled like size but has no default; the int cast truncates, so x 15 at density
     * 1.5 gives 22.
     */
    public int getX(float density) {
        return density > 0 ? (int)(x * density) : x;
    }
    
    public int getY(float density) {
        return density > 0 ? (int)(y * density) : y;
    }
    
    public static List<CrossingData> parseApiData(String json, String currentPackageName) {
        List<CrossingData> result = new ArrayList<>();
        
        try {
            JSONObject jsonObject = new JSONObject(json);
            int code = jsonObject.getInt("code");
            // Any nonzero code logs the raw reply and returns an empty list.
            if (code == 0) {
                jsonObject = jsonObject.getJSONObject("data");
                // These four values are read once from the data object and copied into every
                // entry.
                int width = jsonObject.getInt("width");
                int height = jsonObject.getInt("height");
                int x = jsonObject.getInt("pos_x");
                int y = jsonObject.getInt("pos_y");
                if (jsonObject.has("pad_percent")) {
                    PAD_PERCENT = jsonObject.getDouble("pad_percent");
                    if (PAD_PERCENT == 0) PAD_PERCENT = 1;
                }
                if (jsonObject.has("show_interval")) {
                    INTERVAL = jsonObject.getInt("show_interval");
                }
                
                JSONArray array = jsonObject.getJSONArray("list");
                for (int i =0;i < array.length();i++) {
                    JSONObject item = array.getJSONObject(i);
                    String packageName = item.getString("package_name");
                    // Entries that promote the calling app's own package are skipped; an empty
                    // package name is never filtered out.
                    if (!TextUtils.isEmpty(packageName) && packageName.equals(currentPackageName)) {
                        //过滤本app
                        continue;
                    }
                    result.add(new CrossingData(item.getString("video_url"),
                            item.getString("video_pic"),
                            item.getString("title"),
                            item.getString("message"),
                            item.getString("jump_url"), packageName, width, height, x, y));
                }
            } else {
                Util.log(json);
            }
        } catch (Exception e) {
            // A missing key or malformed JSON stops parsing here, so the result holds only the
            // entries built before the failure, possibly none.
            e.printStackTrace();
        }
        
        return result;
    }
}
