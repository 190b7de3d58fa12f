/*
 * Shows the picture whose file path comes as the launching intent's data Uri, together with that
 * path. The share button offers the same Uri to other apps through a chooser, and any other
 * registered button closes the screen.
 */
package com.prirotor.camera;

import android.app.Activity;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * Shows the saved picture and where it is, and offers it to other apps.
 */
public class ShareActivity extends Activity implements View.OnClickListener {

    private Uri mPicture;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.share_layout);

        // The launching intent must carry a data Uri, since the next lines call getPath() on it
        // without a null check.
        mPicture = getIntent().getData();
        ImageView picture = (ImageView) findViewById(R.id.content);
        // decodeFile treats the Uri's path as a file path; when decoding fails it returns null and
        // the ImageView stays empty.
        picture.setImageBitmap(BitmapFactory.decodeFile(mPicture.getPath()));
        TextView where = (TextView) findViewById(R.id.text);
        where.setText(getString(R.string.already_saved_at, mPicture.getPath()));

        findViewById(R.id.button_return).setOnClickListener(this);
        findViewById(R.id.button_circle).setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        // Only button_circle shares; button_return, or any other view given this listener,
        // finishes the activity.
        if (view.getId() == R.id.button_circle) {
            Intent send = new Intent(Intent.ACTION_SEND);
            send.setType("image/jpeg");
            // The Uri is passed to the receiving app as the JPEG stream, exactly as it arrived in
            // the intent.
            send.putExtra(Intent.EXTRA_STREAM, mPicture);
            startActivity(Intent.createChooser(send, getString(R.string.str_share_to)));
        } else {
            finish();
        }
    }
}
