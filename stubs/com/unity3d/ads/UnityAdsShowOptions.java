// Part of the Unity Ads stand-in (see UnityAds).
package com.unity3d.ads;

public class UnityAdsShowOptions {
}
