// Stand-in for the Unity engine's launcher activity: a plain Activity that makes itself
// UnityPlayer.currentActivity, where the engine would start the game.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;

public class UnityPlayerProxyActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UnityPlayer.currentActivity = this;
    }
}
