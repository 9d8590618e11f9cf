/*
 * Binds info entries to list rows, reusing recycled row views through a holder kept in each view's
 * tag, so views are looked up by id only when a row is first inflated. Each row shows the entry's
 * title parsed as HTML and its weakly held image, or a fallback drawable when that image is gone.
 * When the entry carries a color, the base adapter's helpers also set the row background and the
 * title text color.
 */
package com.prisalor.layout.adapters;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.prisalor.layout.R;
import com.prisalor.model.InfoItem;

import java.lang.ref.WeakReference;
import java.util.List;

public class InfoItemAdapter extends AbstractAdapter<InfoItem> {

    public InfoItemAdapter(Context context, List<InfoItem> list, int layoutId) {
        super(context, list, layoutId);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ListItemHolder.InfoItem viewHolder = null;

        // A new row is inflated and gets a holder only when no recycled view is supplied; in both
        // cases the holder is then read back from the tag, so binding below always works on the
        // same holder object.
        if (convertView == null) {
            convertView = inflater.inflate(layoutItemResourceId, null);

            viewHolder = new ListItemHolder.InfoItem();
            viewHolder.setTextViewTitle((TextView) convertView.findViewById(R.id.info_item_text));
            viewHolder.setImageView((ImageView) convertView.findViewById(R.id.info_item_image));
            convertView.setTag(viewHolder);
        }
        viewHolder = (ListItemHolder.InfoItem) convertView.getTag();

        InfoItem infoItem = items.get(position);

        // A null entry skips binding, so a recycled row keeps whatever the previous entry put into
        // it.
        if (infoItem != null) {
            viewHolder.getTextViewTitle().setText(Html.fromHtml(infoItem.getTitle()));

            WeakReference<Drawable> imageRef = infoItem.getImage();
            // The image is held weakly and may already be collected, so it is set only while the
            // referent is still alive; otherwise a recycled row gets the row layout's placeholder back.
            if (imageRef != null && imageRef.get() != null) {
                viewHolder.getImageView().setBackgroundDrawable(imageRef.get());
            } else {
                viewHolder.getImageView().setBackgroundResource(R.drawable.icon_icon);
            }

            // Color is applied only for entries that carry one; the base adapter turns the item
            // color into a background drawable and applies the text color to the title view.
            if (infoItem.hasColor()) {
                convertView.setBackgroundDrawable(getListItemDrawable(infoItem.getItemColor()));
                setTextColorToView(infoItem.getItemTextColor(), viewHolder.getTextViewTitle());
            }
        }

        return convertView;
    }

}
