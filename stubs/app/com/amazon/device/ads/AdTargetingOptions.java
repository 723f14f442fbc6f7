// Stand-in for the Amazon Mobile Ads SDK class of this name; it carries nothing here.
package com.amazon.device.ads;

public class AdTargetingOptions {
}
