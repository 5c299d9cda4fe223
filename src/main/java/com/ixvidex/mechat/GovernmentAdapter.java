package com.ixvidex.mechat;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.channel.ChannelInfo;
import com.ixvidex.costom.CircleTransform;
import com.ixvidex.talk1.R;

import java.util.List;

/**
 * Channel rows of one category: icon, title, description and a follow button. The screen decides
 * what following and unfollowing do.
 */
public abstract class GovernmentAdapter extends BaseAdapter implements View.OnClickListener {

	private List<Object> list;
	private Context context;
	private int iCategroy;
	private CircleTransform circleTransform;

	public GovernmentAdapter(List<Object> list, Context context, int iCategroy) {
		this.list = list;
		this.context = context;
		this.iCategroy = iCategroy;
		circleTransform = new CircleTransform();
	}

	public abstract void Follow(ChannelInfo channelInfo);

	public abstract void Unfollow(ChannelInfo channelInfo);

	/**
	 * Keeps the given list itself, so follow flags changed on its items show on the next redraw.
	 */
	public void update(List<Object> list) {
		this.list = list;
		notifyDataSetChanged();
	}

	/**
	 * Default channel icon of a category (24 to 30, as GovernmentAcitivity maps them); any other
	 * value gets the e-government one.
	 */
	public static int getDefaultIcon(int iCategroy) {
		switch (iCategroy) {
		case 25:
			return R.drawable.btn_province;
		case 26:
			return R.drawable.btn_entertainment;
		case 27:
			return R.drawable.btn_organization;
		case 28:
			return R.drawable.icon_business;
		case 29:
			return R.drawable.icon_sport;
		case 30:
			return R.drawable.icon_it;
		default:
			return R.drawable.icon_default_egov;
		}
	}

	/**
	 * Channels are groups, so every category shares the group banner.
	 */
	public static int getDefaultBanner(int iCategroy) {
		return R.drawable.default_group_profilebanner;
	}

	@Override
	public int getCount() {
		return list == null ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		return list == null ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.mechat_government_item, parent, false);
		}
		ChannelInfo channelInfo = (ChannelInfo) list.get(position);

		ImageView imgvChannel = (ImageView) convertView.findViewById(R.id.imgvChannel);
		int iDefaultRes = getDefaultIcon(iCategroy);
		// An empty icon URL loads nothing and shows the category's default.
		Common.getRequestCreator(context, channelInfo.sIcon).centerCrop().resize(300, 300)
				.placeholder(iDefaultRes).error(iDefaultRes).transform(circleTransform).into(imgvChannel);

		TextView tvChannelName = (TextView) convertView.findViewById(R.id.tvChannelName);
		tvChannelName.setText(channelInfo.sTitle);
		TextView tvChannelDescript = (TextView) convertView.findViewById(R.id.tvChannelDescript);
		tvChannelDescript.setText(channelInfo.sDescript);

		Button btnFollow = (Button) convertView.findViewById(R.id.btnFollow);
		btnFollow.setText(channelInfo.iIsJosin == 1 ? R.string.STR_FOLLOWING : R.string.STR_FOLLOW);
		btnFollow.setTag(channelInfo);
		btnFollow.setOnClickListener(this);
		return convertView;
	}

	@Override
	public void onClick(View v) {
		ChannelInfo channelInfo = (ChannelInfo) v.getTag();
		if (channelInfo.iIsJosin == 1) {
			Unfollow(channelInfo);
		} else {
			Follow(channelInfo);
		}
	}
}
