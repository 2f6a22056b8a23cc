package niva.com.cameraupload;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorTreeAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

/**
 * Two-level history list. Groups come from the cursor passed in, and children are fetched for each
 * group from a database handle opened in the constructor. View holders keep resolved views, column
 * indexes, colors and icons so that binding only reads values.
 */
class HistoryTreeAdapter extends CursorTreeAdapter
    {
        LayoutInflater inflater;
        CameraUploadDatabase historyDatabase;
        HistoryTreeAdapter(Cursor c, Context context)
        {
            super(c, context);
            // The adapter opens its own database handle for child queries. Nothing in this class
            // closes it.
            historyDatabase = new CameraUploadDatabase(context);
            historyDatabase.openDatabase();
            inflater = LayoutInflater.from(context);
        }
        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
            ChildViewHolder holder = (ChildViewHolder) view.getTag();
            holder.tvMessage.setText(cursor.getString(holder.messageIndex));
            holder.tvDate.setText(cursor.getString(holder.localTimeIndex));
            //status
            holder.ivStatus.setColorFilter(holder.colorYellow);
            // The yellow filter set just before is the default when no subtype matches. A view is
            // reused for other rows, so each bind has to set a filter or the last row's color
            // stays.
            if (cursor.getInt(holder.subtypeIndex) == CameraUploadDatabase.LEVEL_1)
                holder.ivStatus.setColorFilter(holder.colorOn);
            else if (cursor.getInt(holder.subtypeIndex) == CameraUploadDatabase.LEVEL_2)
                holder.ivStatus.setColorFilter(holder.colorYellow);
            else if (cursor.getInt(holder.subtypeIndex) == CameraUploadDatabase.LEVEL_3)
                holder.ivStatus.setColorFilter(holder.colorOff);
            else if (cursor.getInt(holder.subtypeIndex) == CameraUploadDatabase.STATE_ERROR)
                holder.ivStatus.setColorFilter(holder.colorBlue);
            // This is a separate if rather than part of the chain, so STATE_NONE is checked after
            // the chain and wins if its value equals one of the levels.
            if (cursor.getInt(holder.subtypeIndex) == CameraUploadDatabase.STATE_NONE)
                holder.ivStatus.setColorFilter(holder.colorBlack);

            //скрываем сначала и выводим только нужное.
            holder.llStatistic.setVisibility(View.GONE);
            holder.llStatistic2.setVisibility(View.GONE);
            holder.ivFilesqty.setVisibility(View.GONE);
            //type
            if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_9)
                holder.ivType.setImageDrawable(holder.iconType9);
            else if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_8)
                holder.ivType.setImageDrawable(holder.iconType8);
            else if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_10)
                holder.ivType.setImageDrawable(holder.iconType10);
            else if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_7)
                holder.ivType.setImageDrawable(holder.iconType7);
            else if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_12)
                holder.ivType.setImageDrawable(holder.iconType12);
            else if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_3)
                holder.ivType.setImageDrawable(holder.iconType3);
            else if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_13)
                holder.ivType.setImageDrawable(holder.iconType13);
            else if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_6)
            {
                holder.ivType.setImageDrawable(holder.iconType6);
                // Statistics appear only for a positive size; with size 0 or less the row keeps
                // the hidden state set above.
                if (cursor.getLong(holder.sizeIndex) > 0)
                {
                    holder.tvFilesqty.setText(cursor.getString(holder.filesQtyIndex));
                    holder.tvSize.setText(CameraUploadUtils.formatMegabytesOneDecimal(cursor.getLong(holder.sizeIndex)) + " " + context.getString(R.string.mb));
                    holder.llStatistic2.setVisibility(View.VISIBLE);
                    holder.llStatistic.setVisibility(View.VISIBLE);
                    holder.ivFilesqty.setVisibility(View.VISIBLE);
                    // Guards the division below: a stored duration of 0 becomes 1, so the speed
                    // shows the whole size instead of throwing ArithmeticException. The duration
                    // text still uses the raw value, so 0 is formatted as is.
                    long s = (cursor.getLong(holder.durationIndex) == 0)?1:cursor.getLong(holder.durationIndex);
                    long d = cursor.getLong(holder.sizeIndex);
                    holder.tvDuration.setText(CameraUploadUtils.formatDuration(cursor.getLong(holder.durationIndex), context.getString(R.string.day_short)));
                    // Integer division on the raw column values, so any fraction is dropped before
                    // formatting. For example, size 10 and duration 3 give 3, not 3.33.
                    holder.tvSpeed.setText(CameraUploadUtils.formatMegabytes(d/s) + " " + context.getString(R.string.mbps));
                }
            }
            else if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_5)
                holder.ivType.setImageDrawable(holder.iconType5);
            // This runs after the type chain, not inside it, so these three types get the
            // statistics rows without the files quantity icon. Types 9, 8 and 10 with a positive
            // size share this block; type 6 is handled separately above.
            if (((cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_9)||(cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_8)||(cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_10))&&(cursor.getLong(holder.sizeIndex) > 0))
            {
                // Clears the text left over from a recycled type 6 row, because tvFilesqty itself
                // is never hidden, only its icon.
                holder.tvFilesqty.setText("");
                holder.tvSize.setText(CameraUploadUtils.formatMegabytesOneDecimal(cursor.getLong(holder.sizeIndex)) + " " + context.getString(R.string.mb));
                holder.llStatistic2.setVisibility(View.VISIBLE);
                holder.llStatistic.setVisibility(View.VISIBLE);
                long s = (cursor.getLong(holder.durationIndex) == 0)?1:cursor.getLong(holder.durationIndex);
                long d = cursor.getLong(holder.sizeIndex);
                holder.tvDuration.setText(CameraUploadUtils.formatDuration(cursor.getLong(holder.durationIndex), context.getString(R.string.day_short)));
                holder.tvSpeed.setText(CameraUploadUtils.formatMegabytes(d/s) + " " + context.getString(R.string.mbps));
            }
        }
        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
            // Group and child views use different holder classes, so a view must be bound as the
            // same kind it was created as.
            GroupViewHolder holder = (GroupViewHolder) view.getTag();
            holder.tvMessage.setText(cursor.getString(holder.messageIndex));
            holder.tvDate.setText(cursor.getString(holder.localTimeIndex));
            holder.tvFilesqtyTop.setText(cursor.getString(holder.filesQtyTopIndex));
            // Compares the column as text: only exactly "0" hides the count. A null value from the
            // cursor makes equals throw here, after setText has already run.
            if (cursor.getString(holder.filesQtyTopIndex).equals("0"))
                holder.tvFilesqtyTop.setVisibility(View.INVISIBLE);
            else
                holder.tvFilesqtyTop.setVisibility(View.VISIBLE);
            // Sets the status color early; the summary chain below always replaces it, because its
            // final else covers every other value.
            holder.ivStatus.setColorFilter(holder.colorOn);
            //type
            if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_1)
                holder.ivType.setImageDrawable(holder.iconType1);
            else if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_2)
                holder.ivType.setImageDrawable(holder.iconType2);
            else if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_14)
                holder.ivType.setImageDrawable(holder.iconType14);
            else if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_3)
                holder.ivType.setImageDrawable(holder.iconType3);
            else if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_4)
                holder.ivType.setImageDrawable(holder.iconType4);
            else if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_11)
                holder.ivType.setImageDrawable(holder.iconType11);
            else if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_13)
                holder.ivType.setImageDrawable(holder.iconType13);
            //status
            if  (cursor.getInt(holder.summarySubtypeIndex) == CameraUploadDatabase.LEVEL_1)
                holder.ivStatus.setColorFilter(holder.colorOn);
            else if (cursor.getInt(holder.summarySubtypeIndex) == CameraUploadDatabase.LEVEL_2)
                holder.ivStatus.setColorFilter(holder.colorYellow);
            else if (cursor.getInt(holder.summarySubtypeIndex) == CameraUploadDatabase.LEVEL_3)
                holder.ivStatus.setColorFilter(holder.colorOff);
            else
                holder.ivStatus.setColorFilter(holder.colorBlue);
            //тип сети
            if (cursor.getInt(holder.networkTypeIndex) == CameraUploadDatabase.LOG_TYPE_15)
                holder.ivNetworkType.setImageDrawable(holder.iconNetwork15);
            else if (cursor.getInt(holder.networkTypeIndex) == CameraUploadDatabase.LOG_TYPE_14_ALT)
                holder.ivNetworkType.setImageDrawable(holder.iconNetwork14Alt);
            else
                holder.ivNetworkType.setImageDrawable(null);
        }
        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor){
            // Each group row's "_id" selects its child rows. The 2 is handed to findLogs as given.
            // A missing "_id" column makes getColumnIndex return -1, and reading column -1 fails.
            return historyDatabase.findLogs(2, groupCursor.getInt(groupCursor.getColumnIndex("_id")));
        }
        @Override
        protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
            // The lookup result is used only as the parent for inflation, and attachToRoot is
            // false. If the id is not found, cv is null and the view is inflated without a parent,
            // so root layout parameters from the XML are dropped.
            RelativeLayout cv = (RelativeLayout) parent.findViewById(R.id.cvHistory);
            View view = inflater.inflate(R.layout.list_item_subhistory, cv, false);
            ChildViewHolder holder = new ChildViewHolder();
            holder.tvMessage = (TextView)view.findViewById(R.id.tvMessage);
            holder.tvDate = (TextView)view.findViewById(R.id.tvDate);
            holder.tvDuration = (TextView)view.findViewById(R.id.tvDuration);
            holder.tvSpeed = (TextView)view.findViewById(R.id.tvSpeed);
            holder.tvFilesqty = (TextView)view.findViewById(R.id.tvFilesqty);
            holder.tvSize = (TextView)view.findViewById(R.id.tvSize);
            holder.ivStatus = (ImageView)view.findViewById(R.id.ivStatus);
            holder.ivType = (ImageView)view.findViewById(R.id.ivType);
            holder.ivFilesqty = (ImageView)view.findViewById(R.id.ivFilesqty);
            holder.llStatistic = (LinearLayout)view.findViewById(R.id.llStatistic);
            holder.llStatistic2 = (LinearLayout)view.findViewById(R.id.llStatistic2);
            // Column indexes are looked up once, when the view is created, and kept in the holder.
            // This works only if every child cursor has the same column order. A missing column
            // gives -1, and reading -1 during bind fails.
            holder.messageIndex = cursor.getColumnIndex("message");
            holder.typeIndex = cursor.getColumnIndex("type");
            holder.subtypeIndex = cursor.getColumnIndex("subtype");
            holder.sizeIndex = cursor.getColumnIndex("size");
            holder.durationIndex = cursor.getColumnIndex("duration");
            holder.speedIndex = cursor.getColumnIndex("speed");
            holder.filesQtyIndex = cursor.getColumnIndex("files_qty");
            holder.localTimeIndex = cursor.getColumnIndex("local_time");
            // Colors and icons are resolved once for each inflated view, not on each bind, so
            // scrolling does no resource lookups.
            holder.colorOff = ContextCompat.getColor(context, R.color.off);
            holder.colorOn = ContextCompat.getColor(context, R.color.on);
            holder.colorYellow = ContextCompat.getColor(context, R.color.yellow);
            holder.colorBlue = ContextCompat.getColor(context, R.color.blue);
            holder.colorBlack = ContextCompat.getColor(context, android.R.color.black);
            // Raw resource ids are passed straight to getDrawable. They must match the ids
            // generated for this build's resources, or the lookup throws
            // Resources.NotFoundException.
            holder.iconType9 = context.getResources().getDrawable(2131230901);
            holder.iconType8 = context.getResources().getDrawable(2131230878);
            // The same drawable id is loaded here for iconType10 and below for iconType7, so both
            // types show the same icon.
            holder.iconType10 = context.getResources().getDrawable(2131230863);
            holder.iconType12 = context.getResources().getDrawable(2131230891);
            holder.iconType5 = context.getResources().getDrawable(2131230894);
            holder.iconType6 = context.getResources().getDrawable(2131230856);
            holder.iconType7 = context.getResources().getDrawable(2131230863);
            holder.iconType3 = context.getResources().getDrawable(2131230882);
            holder.iconType13 = context.getResources().getDrawable(2131230902);

            // bindChildView reads this tag back and casts it, so every child view has to come from
            // this method.
            view.setTag(holder);
            return view;
        }
        @Override
        protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
            RelativeLayout cv = (RelativeLayout) parent.findViewById(R.id.cvHistory);
            View view = inflater.inflate(R.layout.list_item_history, cv, false);
            GroupViewHolder holder = new GroupViewHolder();
            holder.tvMessage = (TextView)view.findViewById(R.id.tvMessage);
            holder.tvDate = (TextView)view.findViewById(R.id.tvDate);
            holder.tvFilesqtyTop = (TextView)view.findViewById(R.id.tvFilesqty_top);
            holder.ivStatus = (ImageView)view.findViewById(R.id.ivStatus);
            holder.ivType = (ImageView)view.findViewById(R.id.ivType);
            holder.ivNetworkType = (ImageView)view.findViewById(R.id.ivNetworkType);
            // The same one-time index lookup as for children: group cursors must keep a stable
            // column order. The quantity column name "Filesqty_top" is spelled with a capital
            // letter here.
            holder.messageIndex = cursor.getColumnIndex("message");
            holder.typeIndex = cursor.getColumnIndex("type");
            holder.summarySubtypeIndex = cursor.getColumnIndex("summary_subtype");
            holder.localTimeIndex = cursor.getColumnIndex("local_time");
            holder.networkTypeIndex = cursor.getColumnIndex("network_type");
            holder.filesQtyTopIndex = cursor.getColumnIndex("Filesqty_top");
            holder.colorOff = ContextCompat.getColor(context, R.color.off);
            holder.colorOn = ContextCompat.getColor(context, R.color.on);
            holder.colorYellow = ContextCompat.getColor(context, R.color.yellow);
            holder.colorBlue = ContextCompat.getColor(context, R.color.blue);
            holder.iconType2 = context.getResources().getDrawable(2131230905);
            holder.iconType1 = context.getResources().getDrawable(2131230900);
            holder.iconType3 = context.getResources().getDrawable(2131230882);
            holder.iconType4 = context.getResources().getDrawable(2131230879);
            holder.iconType11 = context.getResources().getDrawable(2131230891);
            holder.iconNetwork14Alt = context.getResources().getDrawable(2131230874);
            holder.iconNetwork15 = context.getResources().getDrawable(2131230872);
            holder.iconType13 = context.getResources().getDrawable(2131230902);
            holder.iconType14 = context.getResources().getDrawable(2131230816);
            // bindGroupView casts this tag to GroupViewHolder.
            view.setTag(holder);
            return view;
        }

        /**
         * Column indexes are boxed Integers. They are always set in newGroupView before any bind,
         * so unboxing never sees null.
         */
        private static class GroupViewHolder {
            TextView tvMessage;
            TextView tvDate;
            TextView tvFilesqtyTop;
            ImageView ivStatus;
            ImageView ivType;
            ImageView ivNetworkType;
            Integer messageIndex;
            Integer localTimeIndex;
            Integer typeIndex;
            Integer summarySubtypeIndex;
            Integer networkTypeIndex;
            Integer filesQtyTopIndex;
            int colorOff;
            int colorYellow;
            int colorOn;
            int colorBlue;
            Drawable iconType2;
            Drawable iconType1;
            Drawable iconType3;
            Drawable iconType4;
            Drawable iconType11;
            Drawable iconNetwork14Alt;
            Drawable iconNetwork15;
            Drawable iconType13;
            Drawable iconType14;
        }

        /**
         * Filled once in newChildView. speedIndex is looked up but never read during bind; the
         * speed shown is computed from size and duration.
         */
        private static class ChildViewHolder {
            TextView tvMessage;
            TextView tvDate;
            TextView tvDuration;
            TextView tvSpeed;
            TextView tvFilesqty;
            TextView tvSize;
            LinearLayout llStatistic;
            LinearLayout llStatistic2;
            ImageView ivStatus;
            ImageView ivType;
            ImageView ivFilesqty;
            Integer messageIndex;
            Integer localTimeIndex;
            Integer typeIndex;
            Integer subtypeIndex;
            Integer sizeIndex;
            Integer durationIndex;
            Integer speedIndex;
            Integer filesQtyIndex;
            int colorOff;
            int colorYellow;
            int colorOn;
            int colorBlack;
            int colorBlue;
            Drawable iconType9;
            Drawable iconType8;
            Drawable iconType10;
            Drawable iconType12;
            Drawable iconType5;
            Drawable iconType6;
            Drawable iconType7;
            Drawable iconType3;
            Drawable iconType13;
        }
    }
