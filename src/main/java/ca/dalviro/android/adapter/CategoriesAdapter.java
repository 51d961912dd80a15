/*
 * Binds a list of Category items to rows of a horizontal list, each row showing the category's
 * name and image. Each time a row is bound it checks the connection: online, it loads the image
 * through Glide from getImage; offline, it decodes a bitmap from the stored file path. Rows are
 * recycled through a ViewHolder kept in the view tag, and updateList replaces the contents in
 * place.
 */
package ca.dalviro.android.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ca.dalviro.android.R;
import ca.dalviro.android.data.CheckInternetConnection;
import ca.dalviro.android.model.Category;

import com.bumptech.glide.Glide;

import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class CategoriesAdapter extends BaseAdapter {

    private Context mContext;
    private LayoutInflater inflater;
    private List<Category> categoriesList = new ArrayList<>();

    public CategoriesAdapter(Context context, List<Category> categoriesList) {
        this.mContext = context;
        // The caller's list is kept, not copied, so the initializer's empty list is discarded, and
        // updateList later clears and refills this same caller-owned list.
        this.categoriesList = categoriesList;
        this.inflater = LayoutInflater.from(mContext);
    }

    @Override
    public Category getItem(int i) {

        return categoriesList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return 0;
    }

    @Override
    public int getCount() {
        return categoriesList.size();
    }

    @Override
    public View getView(final int position, View convertView, final ViewGroup parent) {
        ViewHolder viewHolder;

        // A new row looks up its two child views once and caches them in the tag; a recycled row
        // still shows its previous item, so text and image are both set again below on every bind.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.categories_fragment, null);

            viewHolder.categoryImage = convertView.findViewById(R.id.category_image);
            viewHolder.categoryName = convertView.findViewById(R.id.category_name);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        if (CheckInternetConnection.isConnectedToInternet(mContext.getApplicationContext())) {
            String name = getItem(position).getName();

            viewHolder.categoryName.setText(name);

            String categoryImage = getItem(position).getImage();

            Glide.with(mContext).load(categoryImage).into(viewHolder.categoryImage);
        } else {
            String name = getItem(position).getName();
            String categoryImage = getItem(position).getImagePathOffline();

            File imgFile = new File(categoryImage);


            // BitmapFactory.decodeFile returns null when the file is missing or cannot be decoded,
            // and setting a null bitmap leaves the row with no image.
            Bitmap myBitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
            viewHolder.categoryImage.setImageBitmap(myBitmap);

            // Offline names may be stored wrapped in quotes
            if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) {
                // For example, "Art" wrapped in quotes becomes Art; the length check leaves a lone
                // quote character unchanged instead of cutting it to an empty name.
                name = name.substring(1, name.length() - 1);
            }
            viewHolder.categoryName.setText(name);
        }

        // The cast requires the parent to be an HListView; performItemClick runs that list's
        // item-click listener with this row's position, so taps on a row that has its own click
        // listener still reach the list.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((HListView) parent).performItemClick(view, position, 0);
            }
        });


        return convertView;
    }

    public void updateList(List<Category> categoryList) {
        categoriesList.clear();
        categoriesList.addAll(categoryList);
        notifyDataSetChanged();
    }

    private class ViewHolder {
        TextView categoryName;
        ImageView categoryImage;
    }
}
