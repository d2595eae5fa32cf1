// Stand-in for com.ironsource.mediationsdk.model.Placement (IronSource): the placement a reward is
// given for; the project reads none of its fields.
package com.ironsource.mediationsdk.model;

public class Placement {
}
