/*
 * Draws each ListItem in its own row of a list view. When no recycled view is passed in, it
 * inflates the given layout. It then fills three text views with the item's name, subtitle and
 * date, and an image view with the drawable named by the item's icon name.
 */
package niva.com.cameraupload;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class FileListAdapter extends ArrayAdapter {

    private List<ListItem> entries;
    private Context context;
    private int layoutResourceId;

    public FileListAdapter(Context context, int layoutResourceId,
                           List objects) {

        super(context, layoutResourceId, objects);

        this.context = context;
        this.layoutResourceId = layoutResourceId;
        // The same list is given to the superclass, and getView and getEntry read from it by
        // position.
        this.entries = objects;
    }

    public ListItem getEntry(int position) {
        return entries.get(position);
    }

    @Override
    public Object getItem(int position) {
        return getEntry(position);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater vi = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // Only inflated when no recycled view was passed in; otherwise the old view's children
            // are overwritten below.
            convertView = vi.inflate(layoutResourceId, null);

        }
        ListItem entry = entries.get(position);
        if (entry != null) {
            TextView t1 = convertView.findViewById(R.id.TextView01);
            TextView t2 = convertView.findViewById(R.id.TextView02);
            TextView t3 = convertView.findViewById(R.id.TextViewDate);
            ImageView iv = convertView.findViewById(R.id.fd_Icon1);

            String uri = "drawable/"+entry.getIconName();
            // The icon name must match a drawable resource. If it does not, getIdentifier returns
            // 0 and the getDrawable call that follows fails.
            int imageResource = context.getResources().getIdentifier(uri, null, context.getPackageName());
            Drawable image = context.getResources().getDrawable(imageResource);
            iv.setImageDrawable(image);

            if (t1 != null)
                t1.setText(entry.getName());
            if (t2 != null)
                t2.setText(entry.getSubtitle());
            if (t3 != null)
                t3.setText(entry.getDate());
        }
        return convertView;
    }
}
