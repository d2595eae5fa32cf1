/*
 * Tests shareBase64, whose first argument chooses what is shared: the word text, an empty string
 * for a bundled image, base64 image bytes, a path: prefix, or a comma-separated region of the GL
 * surface. Each share starts a chooser, and the helpers take the intent inside it. Images are
 * checked by decoding the file behind the FileProvider URI and reading its width. A third argument
 * appends a link whose content the install referrer or the share link setting carries.
 */
package com.seldalia.play68appsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.util.Base64;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    private Harness h;

    /** The shared intent inside the chooser that the last share started. */
    private Intent shared() {
        // getNextStartedActivity consumes the started intent, so each share has to be read exactly
        // once, in order.
        Intent chooser = shadowOf(h.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    /** The width of the image that the intent shares through the FileProvider. */
    private int sharedImageWidth(Intent intent) {
        assertEquals("image/*", intent.getType());
        Uri uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        // Every kind of image must come out as this one URI; the file is then found in the
        // external cache dir by its last path segment.
        assertEquals("content://com.seldalia.play68appsdk/share/share.png", uri.toString());
        File file = new File(h.activity.getExternalCacheDir(), uri.getLastPathSegment());
        return BitmapFactory.decodeFile(file.getAbsolutePath()).getWidth();
    }

    @Test
    public void sharesTextAssetImageBase64ImageFileAndGlRegion() throws Exception {
        h = new Harness();
        h.manager.shareBase64("text", "hi");
        Intent text = shared();
        assertEquals("text/plain", text.getType());
        assertEquals("hi", text.getStringExtra(Intent.EXTRA_TEXT));

        h.manager.shareBase64("", "hi");
        Intent asset = shared();
        assertEquals("hi", asset.getStringExtra(Intent.EXTRA_TEXT));
        // The empty first argument shares the bundled image, whose width is 120, together with hi
        // as text.
        assertEquals(120, sharedImageWidth(asset));

        Bitmap small = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        File file = new File(h.activity.getCacheDir(), "small.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            small.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // Encoded without line breaks, the 30x20 PNG decodes back to width 30, as does the same
        // file given by path.
        h.manager.shareBase64(Base64.encodeToString(Files.readAllBytes(file.toPath()), Base64.NO_WRAP), "b64");
        assertEquals(30, sharedImageWidth(shared()));
        h.manager.shareBase64("path:" + file.getAbsolutePath(), "file");
        assertEquals(30, sharedImageWidth(shared()));

        // a region of the game's GL surface, in 1080x1920 game units
        GLSurfaceView surface = new GLSurfaceView(h.activity);
        // The surface is laid out at 1080x1920, matching the game units, so the region 0,0,100,100
        // yields an image 100 wide.
        h.activity.addContentView(surface, new ViewGroup.LayoutParams(1080, 1920));
        surface.layout(0, 0, 1080, 1920);
        // setGLSurfaceView is static, so it is set back to null at the end to keep it out of later
        // tests.
        Play68SdkManager.setGLSurfaceView(surface);
        h.manager.shareBase64("0,0,100,100", "gl");
        h.idle();
        assertEquals(100, sharedImageWidth(shared()));
        Play68SdkManager.setGLSurfaceView(null);
    }

    @Test
    public void shareLinkCarriesTheContentAsReferrerOrSingularParameter() {
        h = new Harness();
        // A third argument adds a store link whose referrer carries the content; substring(3)
        // skips hi and the newline before the URL is parsed.
        h.manager.shareBase64("text", "hi", "lvl3");
        String text = shared().getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith("hi\nhttps://play.google.com/store/apps/details?id=com.seldalia.play68appsdk&referrer="));
        String referrer = Uri.parse(text.substring(3)).getQueryParameter("referrer");
        // Parsing that referrer must make lvl3 the entry point data.
        Play68SdkManager.parseInstallReferrer(referrer);
        assertEquals("lvl3", h.manager.getEntryPointData());

        // With the share link setting given through Harness.withSetting, the link is that URL plus
        // a _p parameter instead of a store link; the expected text is fixed.
        h = Harness.withSetting(R.string.singular_share_link, "https://example.sng.link/a/b");
        h.manager.shareBase64("", "hi", "lvl3");
        assertEquals("hi\nhttps://example.sng.link/a/b?_p=s1_bHZsMw", shared().getStringExtra(Intent.EXTRA_TEXT));
    }
}
