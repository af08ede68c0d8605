/*
 * An adapter that lists every entry of the additional_sounds string array in order. Row i shows
 * activity.getAdditionalPhotoId(i) as its image and the i-th name as its label. The names are read
 * once, when the adapter is built.
 */
package com.ralrelio.babysleepsounds;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.Arrays;

public class AdditionalSoundsListAdapter extends ArrayAdapter<String>
{
    final ArrayList sounds;
    int layoutResId;
    BaseActivity activity;

    @Nullable
    @Override
    public String getItem(int i)
    {
        // Only the upper bound is checked; an index at or past the end returns null.
        if (sounds != null && i < sounds.size())
            return (String) sounds.get(i);
        return null;
    }

    public AdditionalSoundsListAdapter(@NonNull BaseActivity activity, int resource)
    {
        super(activity, resource);
        this.activity = activity;
        // The names are copied into a new list at construction, and both getCount and getView read
        // from that list.
        sounds = new ArrayList(Arrays.asList(activity.getResources().getStringArray(R.array.additional_sounds)));
        this.layoutResId = resource;
    }

    @Override
    public int getCount()
    {
        if (sounds != null)
            return sounds.size();
        else
            return 0;
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent)
    {
        final View view;
        // A recycled view is reused; the image and the text are both set again for each row, so no
        // earlier content stays.
        if (convertView != null)
            view = convertView;
        else
            view = ((LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(layoutResId, null);

        ImageView imageView = view.findViewById(R.id.addSoundListItemImage);
        imageView.setImageResource(activity.getAdditionalPhotoId(position));
        TextView textView = view.findViewById(R.id.addSoundListItemName);
        textView.setText((CharSequence) sounds.get(position));

        return view;
    }
}
