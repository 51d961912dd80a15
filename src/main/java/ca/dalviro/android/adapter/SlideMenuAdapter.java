/*
 * Builds the rows of a slide-out menu from a list of strings and chooses each row's icon by its
 * position. For positions 0 and 1 the icon also depends on whether the row text equals a given
 * string resource. Position 2 is the language row, with an arrow and a sub-menu of English and
 * French, opened or closed by the static showLanguage flag that setLanguage sets. Check marks
 * follow the language stored in the session manager, and choosing a language saves it, switches
 * the locale of the application resources and starts HomeActivity.
 */
package ca.dalviro.android.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import ca.dalviro.android.CSA;
import ca.dalviro.android.HomeActivity;
import ca.dalviro.android.R;

import java.util.ArrayList;
import java.util.Locale;

public class SlideMenuAdapter extends BaseAdapter {

    private Context context;
    private LayoutInflater inflater;
    private ArrayList<String> items;
    /**
     * Static, so the open or closed state is shared by every instance of this adapter.
     */
    static boolean showLanguage;

    public SlideMenuAdapter(Context context, ArrayList<String> items) {
        this.context = context;
        this.items = items;
        this.inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public String getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolder viewHolder;

        // A new row looks up all eight child views once and caches them in the tag; a recycled row
        // may have been bound at another position, which is why visibility is reset below.
        if (convertView == null) {
            viewHolder = new ViewHolder();
            convertView = inflater.inflate(R.layout.slide_menu_item, null);

            viewHolder.item = convertView.findViewById(R.id.menu_item);
            viewHolder.image = convertView.findViewById(R.id.menu_icon);
            viewHolder.language = convertView.findViewById(R.id.language);
            viewHolder.english = convertView.findViewById(R.id.english_language);
            viewHolder.french = convertView.findViewById(R.id.french_language);
            viewHolder.subMenu = convertView.findViewById(R.id.sub_items);
            viewHolder.englishCheckIcon = convertView.findViewById(R.id.check_icon);
            viewHolder.frenchCheckIcon = convertView.findViewById(R.id.check_icon_);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }

        // Rows other than position 2 hide the arrow and the sub-menu, which a recycled view last
        // bound at position 2 may have left visible.
        if(position != 2){
            viewHolder.language.setVisibility(View.GONE);
            viewHolder.subMenu.setVisibility(View.GONE);
        }

        viewHolder.item.setText(getItem(position));

        // Position 0 shows the logout or login icon and position 1 the change-password or register
        // icon, chosen by comparing the row text with the localized strings; text that matches
        // neither leaves the image as it was.
        if(position == 0 && getItem(position).equals(context.getResources().getString(R.string.slide_logout))){

            viewHolder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_logout));
        }else if(position == 0 && getItem(position).equals(context.getResources().getString(R.string.slide_login))){
            viewHolder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_login));
        }

        if (position == 1 && getItem(position).equals(context.getResources().getString(R.string.slide_change_pass))) {
            viewHolder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_change_password));
        }else if(position == 1 && getItem(position).equals(context.getResources().getString(R.string.slide_register))){
            viewHolder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_register));
        }

        // Only position 2 makes the arrow visible; the showLanguage checks below decide whether
        // its sub-menu opens and which way the arrow points.
        if(position == 2){
            viewHolder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_language));
            viewHolder.language.setVisibility(View.VISIBLE);
        }

        if(position == 3){
            viewHolder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_help));
        }

        if(position == 4){
            viewHolder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_about_us));
        }

        if(position == 5){
            viewHolder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_community));
        }

        if(position == 6){
            viewHolder.image.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_menu_contact_us));
        }

        if(showLanguage && position == 2){
            viewHolder.subMenu.setVisibility(View.VISIBLE);
            viewHolder.language.setImageDrawable(context.getResources().getDrawable(R.drawable.arrow_up));
        }
        if(!showLanguage && position == 2) {
            viewHolder.subMenu.setVisibility(View.GONE);
            viewHolder.language.setImageDrawable(context.getResources().getDrawable(R.drawable.arrow_down));
        }

        // Any stored language other than exactly en-US, fr included, checks French. The unchecked
        // mark is made INVISIBLE rather than GONE, so it keeps its space in the layout.
        if(CSA.getInstance().mSessionManager.getLanguage().equals("en-US")){
            viewHolder.englishCheckIcon.setVisibility(View.VISIBLE);
            viewHolder.frenchCheckIcon.setVisibility(View.INVISIBLE);

        }else{
            viewHolder.englishCheckIcon.setVisibility(View.INVISIBLE);
            viewHolder.frenchCheckIcon.setVisibility(View.VISIBLE);
        }

        viewHolder.english.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The check marks change at once. The session then stores en-US, while the locale
                // is built from the bare code en, and the comparison above matches the stored
                // en-US.
                viewHolder.englishCheckIcon.setVisibility(View.VISIBLE);
                viewHolder.frenchCheckIcon.setVisibility(View.INVISIBLE);

                CSA.getInstance().mSessionManager.setLanguage("en-US");
                Locale locale = new Locale("en");

                Resources res = context.getApplicationContext().getResources();
                DisplayMetrics dm = res.getDisplayMetrics();
                Configuration conf = res.getConfiguration();
                conf.locale = locale;
                res.updateConfiguration(conf, dm);

                // Reopen the home screen so the new locale is applied.
                Intent newIntent = new Intent(context, HomeActivity.class);
                // FLAG_ACTIVITY_NEW_TASK lets startActivity work from a Context that is not an
                // Activity.
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(newIntent);
            }
        });

        viewHolder.french.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                viewHolder.englishCheckIcon.setVisibility(View.INVISIBLE);
                viewHolder.frenchCheckIcon.setVisibility(View.VISIBLE);

                // French is stored as fr, which differs from en-US and so checks the French mark
                // on the next bind; the locale switches the same way as for English.
                CSA.getInstance().mSessionManager.setLanguage("fr");
                Locale locale = new Locale("fr");

                Resources res = context.getApplicationContext().getResources();
                DisplayMetrics dm = res.getDisplayMetrics();
                Configuration conf = res.getConfiguration();
                conf.locale = locale;
                res.updateConfiguration(conf, dm);

                // Reopen the home screen so the new locale is applied.
                Intent newIntent = new Intent(context, HomeActivity.class);
                newIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                context.startActivity(newIntent);
            }
        });

        return convertView;
    }

    public void setLanguage(boolean languageIsEnabled){
        // Only the static flag changes; nothing here notifies the list, so position 2 shows the
        // new state when it is next bound.
        SlideMenuAdapter.showLanguage = languageIsEnabled;
    }

    /**
     * Caches a row's eight child views so recycled rows skip findViewById.
     */
    private class ViewHolder {
        TextView item;
        ImageView image;
        ImageView language;
        LinearLayout english;
        LinearLayout french;
        LinearLayout subMenu;
        ImageView englishCheckIcon;
        ImageView frenchCheckIcon;
    }
}
