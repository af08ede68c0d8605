/*
 * A dialog that shows the additional sounds in a grid so the user can replace the sound of one
 * player. The grid leaves out the sound that is already selected: each row number is mapped
 * through a PositionSwitcher, and the mapping steps past that entry. Tapping a row calls
 * activity.changePlayerSound with the stored sound position, the player id and the chosen sound
 * index, then closes the dialog. Cancel only dismisses it.
 */
package com.ralrelio.babysleepsounds;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.GridView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;

import com.ralrelio.babysleepsounds.util.PositionSwitcher;

import java.util.ArrayList;
import java.util.Arrays;

public class AddSoundsChoiceDialog extends Dialog
{
    /**
     * soundPosition and playerId are passed back unchanged to changePlayerSound when a row is
     * tapped.
     */
    final int soundPosition;
    final int playerId;
    /**
     * The sound currently in use; the adapter hides it from the grid.
     */
    final int selectedPosition;
    ImagesActivity activity;

    public AddSoundsChoiceDialog(@NonNull ImagesActivity activity, int soundPosition, int playerId, int pos)
    {
        super(activity, R.style.transparentDialogTheme);
        this.activity = activity;
        this.soundPosition = soundPosition;
        this.playerId = playerId;
        this.selectedPosition = pos;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        View v = activity.getLayoutInflater().inflate(R.layout.add_sounds_dlg, null);
        setContentView(v);
        // The font is loaded from assets each time the dialog is created, and only the cancel
        // button uses it.
        Typeface tf = Typeface.createFromAsset(activity.getAssets(), "Lato-Black.ttf");
        ((Button) findViewById(R.id.add_sounds_button_cancel)).setTypeface(tf);
        findViewById(R.id.add_sounds_button_cancel).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                dismiss();
            }
        });

        AdditionalSoundsListAdapter adapter = new AdditionalSoundsListAdapter(activity, R.layout.add_sounds_list_item, selectedPosition);
        GridView gv = findViewById(R.id.add_sounds_list);
        gv.setAdapter(adapter);
    }

    /**
     * A non-static inner class, so its row clicks can read soundPosition and playerId and call the
     * dialog's dismiss().
     */
    public class AdditionalSoundsListAdapter extends ArrayAdapter<String>
    {
        final PositionSwitcher positionSwitcher;
        final int layoutResId;
        final ArrayList sounds;
        final int selectedPosition;
        ImagesActivity activity;

        @Nullable
        @Override
        public String getItem(int i)
        {
            // Rows are built straight from sounds and positionSwitcher, so no item data comes from
            // here.
            return null;
        }

        public AdditionalSoundsListAdapter(@NonNull ImagesActivity activity, int resource, int pos)
        {
            // No backing list is given to the superclass, so getCount supplies the row count.
            super(activity, resource);
            this.activity = activity;
            sounds = new ArrayList(Arrays.asList(activity.getResources().getStringArray(R.array.additional_sounds)));
            layoutResId = resource;
            selectedPosition = pos;
            positionSwitcher = new PositionSwitcher(activity);
        }

        @Override
        public int getCount()
        {
            // One fewer than the switcher's size, because one entry (the selected sound) is left
            // out of the grid.
            if (positionSwitcher != null)
                return positionSwitcher.size() - 1;
            else
                return 0;
        }

        // Skips the position of the currently selected sound
        public int getSwitchedPositionWithJump(int wantedPos, int currentPos)
        {
            // Example: if the current sound sits at switched index 2, rows 0 and 1 map to indices
            // 0 and 1, row 2 maps to 3 and row 3 maps to 4, so index 2 never appears. If
            // currentPos is not found, indexOf returns -1 and every row maps straight through.
            int currentSwitchedIndex = positionSwitcher.indexOf(currentPos);
            if (currentSwitchedIndex >= 0 && wantedPos >= currentSwitchedIndex)
                return positionSwitcher.getSwitchedPosition(wantedPos + 1);
            else
                return positionSwitcher.getSwitchedPosition(wantedPos);
        }

        @NonNull
        @Override
        public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
        {
            final View view;
            // Recycled views are reused. The image, text and click listener are all set again
            // below, so nothing stale from an earlier row stays.
            if (convertView != null)
                view = convertView;
            else
                view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResId, null);

            // pos is an index into the additional_sounds names and is also used for the photo id,
            // so the image and the label of a row always match.
            final int pos = getSwitchedPositionWithJump(position, selectedPosition);

            AppCompatImageView imageView = view.findViewById(R.id.addSoundListItemImage);
            imageView.setImageResource(activity.getAdditionalPhotoId(pos));
            imageView.setColorFilter(activity.getResources().getColor(R.color.orange_buttons));
            TextView textView = view.findViewById(R.id.addSoundListItemName);
            textView.setText((CharSequence) sounds.get(pos));

            view.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    // The mapped position is worked out again at click time from the captured row
                    // and selection. These inputs give the same value as pos. The dialog closes
                    // after the change.
                    activity.changePlayerSound(soundPosition, playerId, getSwitchedPositionWithJump(position, selectedPosition));
                    dismiss();
                }
            });

            return view;
        }
    }
}
