/*
 * Gathers the stored media messages of each chat id in the extra into one list, sorts it newest
 * first, and shows it in a grid through MediaAdapter. The list is filled once in onCreate and not
 * changed afterwards, so grid positions and click positions index it directly. openMedia hands an
 * existing file to another app with ACTION_VIEW and shows a toast when the file is missing or no
 * app opens it.
 */
package com.zalrebex.wisp.screens;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.zalrebex.wisp.MainApp;
import com.zalrebex.wisp.R;
import com.zalrebex.wisp.screens.images.ImageLoader;
import com.zalrebex.wisp.utils.ViewUtils;
import com.zalrebex.zangi.core.model.sms.ZangiMessage;
import com.zalrebex.zangi.core.util.AppConstants;
import com.zalrebex.zangi.core.util.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * The pictures and videos shared in the chats named by the userPhoneNumberForMediaKey extra (a
 * contact's numbers, or a group's room id), newest first; a tap opens the file in the phone's viewer.
 */
public class SharedMediaFragmentActivity extends AppCompatActivity {
    private static final String TAG = SharedMediaFragmentActivity.class.getCanonicalName();

    /**
     * Read by both the adapter and the click listener; grid position i is media.get(i).
     */
    private final List<ZangiMessage> media = new ArrayList<ZangiMessage>();
    private ImageLoader imageLoader;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.shared_media_activity);
        GridView grid = (GridView) findViewById(R.id.shared_media_grid);
        grid.setEmptyView(findViewById(R.id.shared_media_empty));
        imageLoader = ImageLoader.create(this, ViewUtils.getImageSize(this), 0);

        String[] chats = getIntent().getStringArrayExtra(AppConstants.userPhoneNumberForMediaKey);
        if (chats != null) {
            for (String chat : chats) {
                // Null chat ids and null results are skipped; results from several chats are
                // appended one after another, so a message returned for two ids appears twice.
                List<ZangiMessage> messages = chat == null ? null : MainApp.getInstance().getStorageService().getFilteredMessages(chat, true);
                if (messages != null) {
                    media.addAll(messages);
                }
            }
        }
        // Comparing b to a reverses the order: times 200 and 100 put 200 first. Long.compareTo
        // avoids the overflow a subtraction could give, and since Collections.sort is stable,
        // equal times keep their chat order.
        Collections.sort(media, new Comparator<ZangiMessage>() {
            @Override
            public int compare(ZangiMessage a, ZangiMessage b) {
                return Long.valueOf(b.getTime()).compareTo(a.getTime());
            }
        });
        Logger.d(TAG, "shared media " + media.size());
        grid.setAdapter(new MediaAdapter());
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                openMedia(media.get(position));
            }
        });
    }

    private void openMedia(ZangiMessage message) {
        // A message with no path, or whose file is gone, only gets the toast.
        if (message.getFilePath() == null || !new File(message.getFilePath()).exists()) {
            Toast.makeText(this, R.string.shared_media_open_failed, Toast.LENGTH_SHORT).show();
            return;
        }
        String type = message.getMsgType() == ZangiMessage.MessageType.VIDEO ? "video/*" : "image/*";
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(message.getFilePath())), type);
        try {
            startActivity(intent);
        } catch (RuntimeException e) {
            // no viewer, or the platform refuses a file uri
            Logger.e(TAG, "cannot open " + message.getFilePath() + ": " + e.getMessage());
            Toast.makeText(this, R.string.shared_media_open_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private class MediaAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return media.size();
        }

        @Override
        public ZangiMessage getItem(int position) {
            return media.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position serves as the id, which holds because the list never changes after
            // onCreate.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Reuses convertView when given; both branches below reset the picture and the label,
            // so a recycled cell shows nothing from its earlier row.
            View view = convertView != null ? convertView
                    : LayoutInflater.from(SharedMediaFragmentActivity.this).inflate(R.layout.shared_media_item, parent, false);
            ZangiMessage message = getItem(position);
            boolean video = message.getMsgType() == ZangiMessage.MessageType.VIDEO;
            ImageView image = (ImageView) view.findViewById(R.id.shared_media_image);
            // Videos get a fixed drawable instead of a thumbnail.
            if (video) {
                image.setTag(null);
                image.setImageResource(R.drawable.conversation_video);
            } else {
                // conversation_photo is what the loader shows while the file loads or when it has
                // no image.
                imageLoader.loadImage(message.getFilePath(), image, R.drawable.conversation_photo);
            }
            ((TextView) view.findViewById(R.id.shared_media_type)).setText(
                    video ? R.string.shared_media_video : R.string.shared_media_photo);
            return view;
        }
    }
}
