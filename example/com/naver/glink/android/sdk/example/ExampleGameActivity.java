package com.naver.glink.android.sdk.example;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import com.naver.glink.android.sdk.Glink;

/**
 * The example game: a bare Activity that starts the community screen the way a game does.
 */
public class ExampleGameActivity extends Activity {
    public static final int CAFE_ID = 28290504;
    public static final String CLIENT_ID = "example-client";
    public static final String CLIENT_SECRET = "example-secret";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The activity gets a content view before the SDK is initialised, so the SDK has something
        // to sit over.
        setContentView(new FrameLayout(this));
        // ExampleRun registers its cafe under this same CAFE_ID, so the two must match for the
        // community screens to load it.
        Glink.init(this, CLIENT_ID, CLIENT_SECRET, CAFE_ID);
    }
}
