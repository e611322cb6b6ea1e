// A stand-in for the ad service's reward item; the app reads nothing from it.
package com.google.android.gms.ads.reward;

public interface RewardItem {
}
