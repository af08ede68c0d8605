/*
 * Drives a ListView of sound pictures that has a header view. Tapping a row's image opens that
 * sound through startImagesAndHideGallery. Its like button adds or removes the sound position in
 * likeList and saves the list through LikeList after each tap. add() reads only a drawable's
 * bounds to scale its height to a given width, then appends a row. Bitmaps are kept in an LruCache
 * keyed by the resource id as a string; a bitmap not in the cache is passed to
 * BitmapLoaderFromResource together with the cache while a progress bar is shown. destroy() clears
 * the rows, the cache and the likes.
 */
package com.ralrelio.babysleepsounds;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.widget.AppCompatButton;
import androidx.collection.LruCache;

import com.medio.myutilities.BitmapLoaderFromResource;
import com.medio.myutilities.ImageHolder;

import java.util.ArrayList;

public class Gallery
{
    private Context context;
    private MainActivity activity;
    private View rootView;

    private LruCache bitmapCache;

    private ArrayList likeList = new ArrayList();


    public Gallery(Context context, View parentView, ArrayList<Integer> likeList)
    {
        this.context = context;
        // The context must be a MainActivity, or this cast throws a ClassCastException.
        activity = (MainActivity) context;
        rootView = parentView;
        // The likes are copied into this object's own list, so taps do not change the caller's
        // list; getLikeList returns this internal list.
        this.likeList.addAll(likeList);
        final int maxMemoryKiB = (int) (Runtime.getRuntime().maxMemory() / 1024);
        // The capacity is a quarter of the maximum heap in KiB. Example: a 256 MiB heap gives
        // 262144 KiB, so the cache holds 65536 KiB.
        final int cacheSize = maxMemoryKiB / 4;
        bitmapCache = new LruCache(cacheSize)
        {
            public int sizeOfBitmap(Bitmap bitmap)
            {
                return bitmap.getByteCount();
            }

            protected int sizeOfEntry(String key, Bitmap value)
            {
                // Entries are measured in KiB to match the capacity; integer division counts any
                // bitmap under 1024 bytes as 0.
                return sizeOfBitmap(value) / 1024;
            }

            @Override
            protected int sizeOf(Object key, Object value)
            {
                return sizeOfEntry((String) key, (Bitmap) value);
            }
        };

        View addListHeader = activity.getLayoutInflater().inflate(R.layout.gallery_list_header, null);

        ListView gallery_list = parentView.findViewById(R.id.gallery_list);
        // The header is added before setAdapter, so getAdapter returns a HeaderViewListAdapter
        // that wraps ours. The casts in add and destroy rely on this.
        gallery_list.addHeaderView(addListHeader);
        gallery_list.setCacheColorHint(0);
        GalleryListViewAdapter adapter = new GalleryListViewAdapter();
        gallery_list.setAdapter(adapter);
    }

    public void add(int resId, String sndName, int sndPos, int imageWidth)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Only the bounds are decoded, so no pixel memory is allocated.
        options.inJustDecodeBounds = true;
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;

        // Only the bounds are decoded
        BitmapFactory.decodeResource(activity.getResources(), resId, options);

        int imageHeight = options.outHeight;
        // Example: for a width of 1080 and a 540x720 image, the coefficient is 2.0 and the row
        // height becomes 1440.
        float coefficient = (float) imageWidth / (float) options.outWidth;

        ListView gallery_list = rootView.findViewById(R.id.gallery_list);
        ((GalleryListViewAdapter) ((HeaderViewListAdapter) gallery_list.getAdapter()).getWrappedAdapter())
                .add(resId, sndName, sndPos, imageWidth, (int) (imageHeight * coefficient));
    }

    public void destroy()
    {
        ListView gallery_list = rootView.findViewById(R.id.gallery_list);
        ((GalleryListViewAdapter) ((HeaderViewListAdapter) gallery_list.getAdapter()).getWrappedAdapter())
                .clear();
        bitmapCache.evictAll();
        likeList.clear();
    }

    public ArrayList<Integer> getLikeList()
    {
        return likeList;
    }

    public boolean isShown()
    {
        return rootView.findViewById(R.id.gallery_list).isShown();
    }

    public void setSelected(int pos)
    {
        ListView gallery_list = rootView.findViewById(R.id.gallery_list);
        gallery_list.setSelection(pos);
    }

    public class GalleryListViewAdapter extends BaseAdapter
    {
        private ArrayList items = new ArrayList();

        GalleryListViewAdapter()
        {
            items.clear();
        }

        public void add(int resId, String sndName, int sndPos, int imageWidth, int imageHeight)
        {
            // The item's index is recorded as items.size(), which is its row position at the time
            // it is added.
            ItemHolder item = new ItemHolder(resId, items.size(), sndName, imageWidth, imageHeight, sndPos);
            items.add(item);
        }

        public void clear()
        {
            items.clear();
        }

        @Override
        public int getCount()
        {
            return items.size();
        }

        @Override
        public Object getItem(int i)
        {
            return null;
        }

        @Override
        public long getItemId(int i)
        {
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            View view = convertView;
            if (view == null)
                view = LayoutInflater.from(parent.getContext()).inflate(R.layout.gallery_list_item, null);

            // Captured as final so both click listeners use this row's sound.
            final int sndPosition = ((ItemHolder) items.get(position)).sndPosition;

            ImageView imageView = view.findViewById(R.id.gallery_image);
            imageView.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    activity.startImagesAndHideGallery(sndPosition);
                }
            });

            AppCompatButton likeButton = view.findViewById(R.id.like);
            boolean isLiked = likeList.contains(sndPosition);
            likeButton.setSelected(isLiked);
            likeButton.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View view)
                {
                    if (view.isSelected())
                    {
                        // likeList is a raw ArrayList, so remove(int) removes by index here; the
                        // loop removes every copy of the position, not just the first one.
                        while (likeList.indexOf(sndPosition) != -1)
                            likeList.remove(likeList.indexOf(sndPosition));
                    } else
                    {
                        likeList.add(sndPosition);
                    }
                    // The selected state is read back from the list, so the button shows what will
                    // be saved.
                    view.setSelected(likeList.contains(sndPosition));
                    LikeList.saveLikeListInSharedPreferences(context, likeList);
                }
            });

            ViewGroup.LayoutParams layoutParams = imageView.getLayoutParams();
            // The precomputed height is set before loading, so the row keeps its size while the
            // bitmap is still missing.
            layoutParams.height = ((ItemHolder) items.get(position)).imgSizeHeight;

            Bitmap bitmap = null;
            if (bitmapCache != null)
            {
                // The key is the resource id as a string, which matches the String cast in sizeOf.
                bitmap = (Bitmap) bitmapCache.get(String.valueOf(((ItemHolder) items.get(position)).itemResId));
                if (bitmap != null)
                    imageView.setImageBitmap(bitmap);
            }

            ProgressBar progressBar = view.findViewById(R.id.gallery_progress);
            // A recycled view may still show a progress bar from an earlier row, so it is hidden
            // when the cache has the bitmap.
            if (bitmap == null)
            {
                // The tag attaches the row position and its progress bar to the view before the
                // loader gets it.
                imageView.setTag(new ImageHolder(position, progressBar));
                progressBar.setVisibility(View.VISIBLE);
                BitmapLoaderFromResource.loadBitmap(context, ((ItemHolder) items.get(position)).itemResId,
                        imageView, ((ItemHolder) items.get(position)).imgSizeWidth,
                        ((ItemHolder) items.get(position)).imgSizeHeight, Bitmap.Config.RGB_565, bitmapCache);
            } else
                progressBar.setVisibility(View.INVISIBLE);

            return view;
        }
    }
}
