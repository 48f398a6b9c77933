// Stand-in for Unity's UnityPlayerActivity: the game's activity, here an empty one.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity {
}
