/*
 * Binds a list of ChannelInfo records to alternating row layouts for one of three screens, chosen
 * by the action code passed to the constructor. getView cancels any pending icon load, loads the
 * round channel icon through Picasso, and fills the title and description. Depending on the action
 * it then shows a creation date, an application date with a colored status, or an alphabetic
 * section header. In header mode a missing letter is derived from the title's first pinyin and
 * cached on the record, and getPositionForSection compares it with the previous row's cached
 * letter to decide whether the header shows. Tapping an icon passes the row's record to the
 * OnChannelItemClickListen callback.
 */
package com.ixvidex.channel;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixvidex.costom.CircleTransform;
import com.ixvidex.costom.recycleCbImageView;
import com.ixvidex.mechat.GovernmentAdapter;
import com.ixvidex.mechat.MeChatApp;
import com.ixvidex.sortlistview.HanziToPinyin;
import com.ixvidex.talk1.R;
import com.squareup.picasso.Picasso;

import java.util.ArrayList;

public class ChannelListAdapter extends BaseAdapter implements android.view.View.OnClickListener {
    private ArrayList<ChannelInfo> list = null;
    private LayoutInflater la;
    /**
     * View type ids for even and odd rows; they must stay 0 and 1 because getViewTypeCount returns
     * 2 and the ListView expects types in the range 0 to count minus 1.
     */
    private int TYPE_FRIST_LAYOUT = 0;
    private int TYPE_SECOND_LAYOUT = 1;

    public interface OnChannelItemClickListen {
        public void onAvaterClick(ChannelInfo stInfo);
    }

    private CircleTransform circleTransform;
    private OnChannelItemClickListen onChannelItemClickListen;
    /**
     * Selects which variant getView fills in; ACTION_MY_FOLLOW and any value other than
     * ACTION_MY_CHANNEL or ACTION_MY_APPLY take the letter-header branch.
     */
    private int iAction;
    public static final int ACTION_MY_CHANNEL = 0;
    public static final int ACTION_MY_FOLLOW = 1;
    public static final int ACTION_MY_APPLY = 2;

    public ChannelListAdapter(Context mContext, ArrayList<ChannelInfo> list, int iAction, OnChannelItemClickListen onChannelItemClickListen) {
        this.list = list;
        la = LayoutInflater.from(mContext);
        this.onChannelItemClickListen = onChannelItemClickListen;
        circleTransform = new CircleTransform();
        this.iAction = iAction;
    }

    /**
     * Returns the same list reference the adapter renders, so edits made through it show up after
     * refresh().
     */
    public ArrayList<ChannelInfo> getFriendList() {
        return list;
    }

    public void refresh() {
        notifyDataSetChanged();
    }

    /**
     * Replaces the backing list and redraws; a null list is allowed and yields zero rows.
     */
    public void updateListView(ArrayList<ChannelInfo> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    public int getCount() {
        // A null list counts as empty, so the ListView shows no rows instead of failing.
        return list == null ? 0 : list.size();
    }

    public ChannelInfo getItem(int position) {
        return list == null ? null : list.get(position);
    }

    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getItemViewType(int position) {
        // Even positions use the first layout and odd ones the second; for example, position 3
        // gives 3 % 2 = 1 and so the second layout.
        return position % 2 == 0 ? TYPE_FRIST_LAYOUT : TYPE_SECOND_LAYOUT;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup paGroup) {
        if (convertView == null) {
            // Applies the same parity rule as getItemViewType, so a freshly inflated view matches
            // the type the ListView later recycles it under.
            if (position % 2 == TYPE_FRIST_LAYOUT) {
                convertView = la.inflate(R.layout.mechat_channel_list_item, paGroup, false);
            } else {
                convertView = la.inflate(R.layout.mechat_channel_list_item_second, paGroup, false);
            }
        }
        ChannelInfo stInfo = null;
        if (list != null) {
            stInfo = list.get(position);
        }

        if (stInfo != null) {
            Context context = convertView.getContext();
            recycleCbImageView imgvChannel = (recycleCbImageView) convertView.findViewById(R.id.imgvChannel);
            // This adapter is the shared click listener for every row icon, and the tag carries
            // the record so onClick knows which row was tapped.
            imgvChannel.setOnClickListener(this);
            imgvChannel.setTag(stInfo);

            // The ImageView may be recycled from another row, so any earlier load is cancelled to
            // keep that row's image from landing here after scrolling.
            Picasso.with(convertView.getContext()).cancelRequest(imgvChannel);
            // A null icon URL uses the app-wide default bitmap; otherwise the image is
            // center-cropped to 300x300 and made circular, with the category's default icon shown
            // while loading and on error.
            if(stInfo.sIcon == null){
                imgvChannel.setImageBitmap(MeChatApp.mInstance.getFriendDefaultBg());
            }else {
                Picasso.with(context)
                        .load(stInfo.sIcon)
                        .centerCrop()
                        .resize(300, 300)  // resize the image to these dimensions
                        .placeholder(GovernmentAdapter.getDefaultIcon(stInfo.iCategroy))
                        .error(GovernmentAdapter.getDefaultIcon(stInfo.iCategroy))
                        .transform(circleTransform)
                        .into(imgvChannel);
            }
            TextView tvChannelName = (TextView) convertView.findViewById(R.id.tvChannelName);
            tvChannelName.setText(stInfo.sTitle);
            TextView tvChannelDescript = (TextView) convertView.findViewById(R.id.tvChannelDescript);
            tvChannelDescript.setText(stInfo.sDescript);

            TextView tvChannelDate = (TextView) convertView.findViewById(R.id.tvChannelDate);
            TextView tvChannelHeader = (TextView) convertView.findViewById(R.id.tvChannelHeader);
            TextView tvChannelStatus = (TextView) convertView.findViewById(R.id.tvChannelStatus);
            LinearLayout llStatus = (LinearLayout) convertView.findViewById(R.id.llStatus);
            // ACTION_MY_CHANNEL shows the creation date, ACTION_MY_APPLY shows the submission date
            // and status, and everything else shows a letter header with no date or status.
            switch (iAction) {
                case ACTION_MY_CHANNEL:
                    tvChannelDate.setText(context.getText(R.string.STR_CREATED).toString()+stInfo.sCreateDate);
                    tvChannelDate.setVisibility(View.VISIBLE);
                    tvChannelHeader.setVisibility(View.GONE);
                    llStatus.setVisibility(View.GONE);
                    break;
                case ACTION_MY_APPLY:
                    tvChannelDate.setText(context.getText(R.string.STR_APPLICATION_SUBMITTED).toString()+stInfo.sCreateDate);
                    // Status 1 is approved, 2 rejected and 3 cancelled; any other value, including
                    // 0, is shown as processing.
                    switch (stInfo.iStatus) {
                        case 1:
                            tvChannelStatus.setText(R.string.STR_APPROVED);
                            tvChannelStatus.setTextColor(context.getResources().getColor(R.color.COLOR_STATUS_APPROVED));
                            break;
                        case 2:
                            tvChannelStatus.setText(R.string.STR_REJECTED);
                            tvChannelStatus.setTextColor(context.getResources().getColor(R.color.COLOR_STATUS_REJECTED));
                            break;
                        case 3:
                            tvChannelStatus.setText(R.string.STR_CANCEL);
                            tvChannelStatus.setTextColor(context.getResources().getColor(R.color.COLOR_STATUS_CANCEL));
                            break;
                        default:
                            tvChannelStatus.setText(R.string.STR_PROCESSING);
                            tvChannelStatus.setTextColor(context.getResources().getColor(R.color.COLOR_STATUS_PROCESSING));
                            break;
                    }
                    tvChannelDate.setVisibility(View.VISIBLE);
                    tvChannelHeader.setVisibility(View.GONE);
                    break;
                default:
                    tvChannelDate.setVisibility(View.GONE);
                    tvChannelHeader.setVisibility(View.VISIBLE);
                    llStatus.setVisibility(View.GONE);
                    String sLetter = stInfo.sLetter;

                    // The letter is derived only once from the title and stored on the record, so
                    // later binds and the next row's header check reuse it.
                    if (TextUtils.isEmpty(sLetter) && !TextUtils.isEmpty(stInfo.sTitle)) {
                        sLetter = HanziToPinyin.getFirstPinYin(stInfo.sTitle);
                        stInfo.sLetter = sLetter;
                    }

                    if (!TextUtils.isEmpty(sLetter)) {
                        // Only the first character is displayed, so a longer value such as "ab"
                        // appears as "a".
                        if (sLetter.length() == 1) {
                            tvChannelHeader.setText(sLetter);
                        } else {
                            tvChannelHeader.setText(sLetter.substring(0, 1));
                        }
                    } else {
                        // With neither a letter nor a title, the row falls under "#", which is
                        // stored so the following row compares against "#" as well.
                        sLetter = "#";
                        stInfo.sLetter = sLetter;
                        tvChannelHeader.setText("#");
                    }

                    // The header shows only when this row's first letter differs from the previous
                    // row's; for example, letters A, A, B put headers on rows 0 and 2 only.
                    int section = sLetter.charAt(0);
                    if (getPositionForSection(position, section)) {
                        tvChannelHeader.setVisibility(View.VISIBLE);
                    } else {
                        tvChannelHeader.setVisibility(View.GONE);
                    }
                    break;
            }
        }

        return convertView;
    }

    /**
     * Scans from the top and returns the index of the first row whose cached letter starts with
     * the given character code, or -1 if none does; every row's sLetter must already be set before
     * this is called.
     */
    public int getFirstPosition(int section) {
        int iCount = getCount();
        for (int i = 0; i < iCount; i++) {
            ChannelInfo stInfo = getItem(i);
            char firstChar = stInfo.sLetter.charAt(0);
            if (firstChar == section) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns true when a row should carry a header: always for row 0, otherwise when the previous
     * row's first letter differs from section.
     */
    public boolean getPositionForSection(int position, int section) {
        if (position != 0) {
            ChannelInfo stInfo = getItem(position - 1);

            String sortStr = stInfo.sLetter;
            char firstChar = sortStr.charAt(0);
            return firstChar != section;
        } else {
            return true;
        }
    }

    @Override
    public void onClick(View v) {

        Object object = v.getTag();
        // The tag identifies the record; a null tag already fails the instanceof test.
        if (object != null && object instanceof ChannelInfo) {
            // Only the channel icon's id dispatches to the callback; clicks from any other view
            // using this listener are ignored.
            switch (v.getId()) {
                case R.id.imgvChannel:
                    if (onChannelItemClickListen != null) {
                        onChannelItemClickListen.onAvaterClick((ChannelInfo) object);
                    }
                    break;
                default:
                    break;
            }
        }

    }
}
