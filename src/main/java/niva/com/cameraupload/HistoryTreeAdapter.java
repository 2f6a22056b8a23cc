/*
 * Shows upload history as a two-level expandable list backed by cursors. Group rows come from the
 * cursor passed to the constructor, and each group's child log rows come from
 * CameraUploadDatabase.findLogs, keyed by the group's _id. newGroupView and newChildView inflate a
 * layout once and store a holder in the view's tag, holding its subviews, the cursor's column
 * indexes, tint colors and icons. The bind methods then read only through that holder, mapping the
 * row's type to an icon and its state to a status tint. The database is opened in the constructor
 * and must stay open while children are requested.
 */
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
 * CursorTreeAdapter calls newGroupView or newChildView only when it has no view to reuse, and
 * calls bindGroupView or bindChildView every time a row is shown. So the bind code must overwrite
 * whatever a recycled view showed for an earlier row.
 */
class HistoryTreeAdapter extends CursorTreeAdapter
    {
        /**
         * Created once from the constructor's context and reused by both new-view methods.
         */
        LayoutInflater inflater;
        /**
         * Opened in the constructor and queried by getChildrenCursor for every group whose
         * children are requested.
         */
        CameraUploadDatabase historyDatabase;
        /**
         * The cursor becomes the group cursor, and the database is opened here so that
         * getChildrenCursor can query it later.
         */
        HistoryTreeAdapter(Cursor c, Context context)
        {
            super(c, context);
            historyDatabase = new CameraUploadDatabase(context);
            historyDatabase.openDatabase();
            inflater = LayoutInflater.from(context);
        }
        /**
         * Reads the current child row through column indexes cached in the holder, so this cursor
         * must have the same columns as the one seen in newChildView. It sets message and time and
         * tints the status icon from the subtype column. It also picks a type icon and shows the
         * statistic rows only for summary, video, photo and other file rows whose size is above
         * zero.
         */
        @Override
        protected void bindChildView(View view, Context context, Cursor cursor, boolean isLastChild) {
            ChildViewHolder holder = (ChildViewHolder) view.getTag();
            holder.tvMessage.setText(cursor.getString(holder.messageIndex));
            holder.tvDate.setText(cursor.getString(holder.localTimeIndex));
            //status
            holder.ivStatus.setColorFilter(holder.colorYellow);
            // Each branch compares subtype with one state constant. A value matching none of them
            // keeps the yellow tint set just above, which also replaces any tint left from a
            // recycled row.
            if (cursor.getInt(holder.subtypeIndex) == CameraUploadDatabase.STATE_OK)
                holder.ivStatus.setColorFilter(holder.colorOn);
            else if (cursor.getInt(holder.subtypeIndex) == CameraUploadDatabase.STATE_WARNING)
                holder.ivStatus.setColorFilter(holder.colorYellow);
            else if (cursor.getInt(holder.subtypeIndex) == CameraUploadDatabase.STATE_FAILED)
                holder.ivStatus.setColorFilter(holder.colorOff);
            else if (cursor.getInt(holder.subtypeIndex) == CameraUploadDatabase.STATE_DEBUG)
                holder.ivStatus.setColorFilter(holder.colorBlue);
            // This is a separate if rather than part of the chain, so STATE_NONE is checked after
            // the chain and wins if its value equals one of the other states.
            if (cursor.getInt(holder.subtypeIndex) == CameraUploadDatabase.STATE_NONE)
                holder.ivStatus.setColorFilter(holder.colorBlack);

            //скрываем сначала и выводим только нужное.
            holder.llStatistic.setVisibility(View.GONE);
            holder.llStatistic2.setVisibility(View.GONE);
            // The files quantity icon is made visible again only in the summary branch below.
            holder.ivFilesqty.setVisibility(View.GONE);
            //type
            if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_VIDEO)
                holder.ivType.setImageDrawable(holder.iconVideo);
            else if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_PHOTO)
                holder.ivType.setImageDrawable(holder.iconPhoto);
            else if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_OTHER_FILE)
                holder.ivType.setImageDrawable(holder.iconOtherFile);
            else if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_FILE_LIST)
                holder.ivType.setImageDrawable(holder.iconFileList);
            else if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_SCAN_RESULT)
                holder.ivType.setImageDrawable(holder.iconScanResult);
            else if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_CHARGER)
                holder.ivType.setImageDrawable(holder.iconCharger);
            else if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_INFO)
                holder.ivType.setImageDrawable(holder.iconInfo);
            else if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_SUMMARY)
            {
                holder.ivType.setImageDrawable(holder.iconSummary);
                // A summary row with size 0 or less keeps both statistic rows hidden, so it shows
                // only its icon, message and time.
                if (cursor.getLong(holder.sizeIndex) > 0)
                {
                    // The files count is copied as a string straight from the files_qty column,
                    // with no formatting.
                    holder.tvFilesqty.setText(cursor.getString(holder.filesQtyIndex));
                    holder.tvSize.setText(CameraUploadUtils.formatMegabytesOneDecimal(cursor.getLong(holder.sizeIndex)) + " " + context.getString(R.string.mb));
                    holder.llStatistic2.setVisibility(View.VISIBLE);
                    holder.llStatistic.setVisibility(View.VISIBLE);
                    holder.ivFilesqty.setVisibility(View.VISIBLE);
                    // Duration is the divisor for the speed. A zero duration is replaced by 1 so
                    // the division cannot throw, and the speed then equals the size: size 5000 and
                    // duration 0 give 5000/1 = 5000.
                    long s = (cursor.getLong(holder.durationIndex) == 0)?1:cursor.getLong(holder.durationIndex);
                    long d = cursor.getLong(holder.sizeIndex);
                    holder.tvDuration.setText(CameraUploadUtils.formatDuration(cursor.getLong(holder.durationIndex), context.getString(R.string.day_short)));
                    // The division is on longs and truncates, so size 7 and duration 2 give 3
                    // before formatting. The duration text uses the raw column value, which is
                    // still 0 when the divisor was forced to 1.
                    holder.tvSpeed.setText(CameraUploadUtils.formatMegabytes(d/s) + " " + context.getString(R.string.mbps));
                }
            }
            else if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_CHECK)
                holder.ivType.setImageDrawable(holder.iconCheck);
            // This runs after the type chain, not inside it, so these three types get the
            // statistics rows without the files quantity icon. Video, photo and other file rows with a
            // positive size share this block; the summary is handled separately above.
            if (((cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_VIDEO)||(cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_PHOTO)||(cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_OTHER_FILE))&&(cursor.getLong(holder.sizeIndex) > 0))
            {
                // Clears the text left over from a recycled summary row, because tvFilesqty itself
                // is never hidden, only its icon.
                holder.tvFilesqty.setText("");
                // Uses the same size formatting as the summary branch. This block is reached after
                // the type chain has already set the icon.
                holder.tvSize.setText(CameraUploadUtils.formatMegabytesOneDecimal(cursor.getLong(holder.sizeIndex)) + " " + context.getString(R.string.mb));
                holder.llStatistic2.setVisibility(View.VISIBLE);
                holder.llStatistic.setVisibility(View.VISIBLE);
                // Uses the same zero guard and truncating division as the summary branch; for
                // example, size 900 over duration 4 gives 225.
                long s = (cursor.getLong(holder.durationIndex) == 0)?1:cursor.getLong(holder.durationIndex);
                long d = cursor.getLong(holder.sizeIndex);
                holder.tvDuration.setText(CameraUploadUtils.formatDuration(cursor.getLong(holder.durationIndex), context.getString(R.string.day_short)));
                holder.tvSpeed.setText(CameraUploadUtils.formatMegabytes(d/s) + " " + context.getString(R.string.mbps));
            }
        }
        /**
         * Fills a group row with a message, a time, a top files count, a type icon, a status tint
         * from summary_subtype and a network icon. The status chain ends in an else, so every row
         * sets a tint, with blue for any state other than OK, warning or failed. An unknown
         * network type sets a null drawable, which clears an icon left from a recycled row.
         */
        @Override
        protected void bindGroupView(View view, Context context, Cursor cursor, boolean isExpanded) {
            GroupViewHolder holder = (GroupViewHolder) view.getTag();
            holder.tvMessage.setText(cursor.getString(holder.messageIndex));
            holder.tvDate.setText(cursor.getString(holder.localTimeIndex));
            holder.tvFilesqtyTop.setText(cursor.getString(holder.filesQtyTopIndex));
            // The count is compared as the string "0". INVISIBLE rather than GONE keeps the space
            // the view takes, so the row layout does not shift when the count is hidden.
            if (cursor.getString(holder.filesQtyTopIndex).equals("0"))
                holder.tvFilesqtyTop.setVisibility(View.INVISIBLE);
            else
                holder.tvFilesqtyTop.setVisibility(View.VISIBLE);
            holder.ivStatus.setColorFilter(holder.colorOn);
            //type
            if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_MANUAL)
                holder.ivType.setImageDrawable(holder.iconManual);
            else if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_WIFI)
                holder.ivType.setImageDrawable(holder.iconWifi);
            else if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_CAMERA)
                holder.ivType.setImageDrawable(holder.iconCamera);
            else if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_CHARGER)
                holder.ivType.setImageDrawable(holder.iconCharger);
            else if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_4)
                holder.ivType.setImageDrawable(holder.iconType4);
            else if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_SCAN)
                holder.ivType.setImageDrawable(holder.iconScan);
            else if (cursor.getInt(holder.typeIndex) == CameraUploadDatabase.LOG_TYPE_INFO)
                holder.ivType.setImageDrawable(holder.iconInfo);
            //status
            if  (cursor.getInt(holder.summarySubtypeIndex) == CameraUploadDatabase.STATE_OK)
                holder.ivStatus.setColorFilter(holder.colorOn);
            else if (cursor.getInt(holder.summarySubtypeIndex) == CameraUploadDatabase.STATE_WARNING)
                holder.ivStatus.setColorFilter(holder.colorYellow);
            else if (cursor.getInt(holder.summarySubtypeIndex) == CameraUploadDatabase.STATE_FAILED)
                holder.ivStatus.setColorFilter(holder.colorOff);
            else
                holder.ivStatus.setColorFilter(holder.colorBlue);
            //тип сети
            if (cursor.getInt(holder.networkTypeIndex) == CameraUploadDatabase.NETWORK_TYPE_MOBILE)
                holder.ivNetworkType.setImageDrawable(holder.iconNetworkMobile);
            else if (cursor.getInt(holder.networkTypeIndex) == CameraUploadDatabase.NETWORK_TYPE_WIFI)
                holder.ivNetworkType.setImageDrawable(holder.iconNetworkWifi);
            else
                holder.ivNetworkType.setImageDrawable(null);
        }
        /**
         * CursorTreeAdapter asks for this when a group's children are needed, passing the group
         * cursor positioned on that group's row.
         */
        @Override
        protected Cursor getChildrenCursor(Cursor groupCursor){
            // The group's _id is read by column name on each call and passed, together with the
            // constant 2, to findLogs. The returned cursor is the one that newChildView and
            // bindChildView read.
            return historyDatabase.findLogs(2, groupCursor.getInt(groupCursor.getColumnIndex("_id")));
        }
        /**
         * Inflates one child layout and caches everything bindChildView needs. Views, column
         * indexes, colors and drawables are therefore looked up once per view rather than once per
         * bind.
         */
        @Override
        protected View newChildView(Context context, Cursor cursor, boolean isLastChild, ViewGroup parent) {
            // The RelativeLayout found in parent serves only as the inflate root, with
            // attachToRoot false. This gives the inflated layout its layout params without adding
            // it to that root.
            RelativeLayout cv = parent.findViewById(R.id.cvHistory);
            View view = inflater.inflate(R.layout.list_item_subhistory, cv, false);
            ChildViewHolder holder = new ChildViewHolder();
            holder.tvMessage = view.findViewById(R.id.tvMessage);
            holder.tvDate = view.findViewById(R.id.tvDate);
            holder.tvDuration = view.findViewById(R.id.tvDuration);
            holder.tvSpeed = view.findViewById(R.id.tvSpeed);
            holder.tvFilesqty = view.findViewById(R.id.tvFilesqty);
            holder.tvSize = view.findViewById(R.id.tvSize);
            holder.ivStatus = view.findViewById(R.id.ivStatus);
            holder.ivType = view.findViewById(R.id.ivType);
            holder.ivFilesqty = view.findViewById(R.id.ivFilesqty);
            holder.llStatistic = view.findViewById(R.id.llStatistic);
            holder.llStatistic2 = view.findViewById(R.id.llStatistic2);
            // The column indexes come from the child cursor that creates this view. Since the view
            // may later be bound to other child cursors, every child cursor must carry these same
            // column names.
            holder.messageIndex = cursor.getColumnIndex("message");
            holder.typeIndex = cursor.getColumnIndex("type");
            holder.subtypeIndex = cursor.getColumnIndex("subtype");
            holder.sizeIndex = cursor.getColumnIndex("size");
            holder.durationIndex = cursor.getColumnIndex("duration");
            holder.speedIndex = cursor.getColumnIndex("speed");
            holder.filesQtyIndex = cursor.getColumnIndex("files_qty");
            holder.localTimeIndex = cursor.getColumnIndex("local_time");
            // Colors are resolved once here as int values, which setColorFilter takes directly
            // during binding.
            holder.colorOff = ContextCompat.getColor(context, R.color.off);
            holder.colorOn = ContextCompat.getColor(context, R.color.on);
            holder.colorYellow = ContextCompat.getColor(context, R.color.yellow);
            holder.colorBlue = ContextCompat.getColor(context, R.color.blue);
            holder.colorBlack = ContextCompat.getColor(context, android.R.color.black);
            // Drawables are loaded by fixed numeric resource ids, so each id here must match a
            // drawable resource in the built app.
            holder.iconVideo = context.getResources().getDrawable(2131230901);
            holder.iconPhoto = context.getResources().getDrawable(2131230878);
            // The same drawable id is loaded here for iconOtherFile and below for iconFileList, so
            // both types show the same icon.
            holder.iconOtherFile = context.getResources().getDrawable(2131230863);
            holder.iconScanResult = context.getResources().getDrawable(2131230891);
            holder.iconCheck = context.getResources().getDrawable(2131230894);
            holder.iconSummary = context.getResources().getDrawable(2131230856);
            holder.iconFileList = context.getResources().getDrawable(2131230863);
            holder.iconCharger = context.getResources().getDrawable(2131230882);
            holder.iconInfo = context.getResources().getDrawable(2131230902);

            // bindChildView casts the tag back to ChildViewHolder, so only views created by this
            // method may be passed to it.
            view.setTag(holder);
            return view;
        }
        /**
         * Uses the same caching scheme as newChildView, but with the group layout and the group
         * cursor's columns. These include summary_subtype and network_type, which child rows do
         * not use.
         */
        @Override
        protected View newGroupView(Context context, Cursor cursor, boolean isExpanded, ViewGroup parent) {
            RelativeLayout cv = parent.findViewById(R.id.cvHistory);
            View view = inflater.inflate(R.layout.list_item_history, cv, false);
            GroupViewHolder holder = new GroupViewHolder();
            holder.tvMessage = view.findViewById(R.id.tvMessage);
            holder.tvDate = view.findViewById(R.id.tvDate);
            holder.tvFilesqtyTop = view.findViewById(R.id.tvFilesqty_top);
            holder.ivStatus = view.findViewById(R.id.ivStatus);
            holder.ivType = view.findViewById(R.id.ivType);
            holder.ivNetworkType = view.findViewById(R.id.ivNetworkType);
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
            holder.iconWifi = context.getResources().getDrawable(2131230905);
            holder.iconManual = context.getResources().getDrawable(2131230900);
            holder.iconCharger = context.getResources().getDrawable(2131230882);
            holder.iconType4 = context.getResources().getDrawable(2131230879);
            holder.iconScan = context.getResources().getDrawable(2131230891);
            holder.iconNetworkWifi = context.getResources().getDrawable(2131230874);
            holder.iconNetworkMobile = context.getResources().getDrawable(2131230872);
            holder.iconInfo = context.getResources().getDrawable(2131230902);
            holder.iconCamera = context.getResources().getDrawable(2131230816);
            view.setTag(holder);
            return view;
        }

        /**
         * Cache for one group view: subviews, column indexes into the group cursor, colors and
         * icons. newGroupView fills it and bindGroupView reads it.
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
            Drawable iconWifi;
            Drawable iconManual;
            Drawable iconCharger;
            Drawable iconType4;
            Drawable iconScan;
            Drawable iconNetworkWifi;
            Drawable iconNetworkMobile;
            Drawable iconInfo;
            Drawable iconCamera;
        }

        /**
         * Child counterpart of GroupViewHolder, filled by newChildView. It adds the statistic
         * views, colorBlack for STATE_NONE, and icons for the child log types.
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
            /**
             * The indexes are boxed Integers, so each cursor get call unboxes them. All of them
             * are set in newChildView before any bind runs.
             */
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
            Drawable iconVideo;
            Drawable iconPhoto;
            Drawable iconOtherFile;
            Drawable iconScanResult;
            Drawable iconCheck;
            Drawable iconSummary;
            Drawable iconFileList;
            Drawable iconCharger;
            Drawable iconInfo;
        }
    }
