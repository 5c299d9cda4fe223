/*
 * Abstract list adapter that shows channel posts (ChannelInfo) as rows. Each row has an avatar,
 * author name, decoded text with an optional styled location suffix, date, like and comment
 * counts, an image grid and a like button. Values a post lacks, such as icon, banner and profile
 * images, come from the channelInfo given to the constructor. Tapping the comment icon or the
 * image grid stores the post in MeChatApp as the current channel and then opens a detail, preview
 * or livestream screen; if the current user authored the broadcast, the post goes to the
 * StartLiveStream callback instead. Subclasses supply the like action through ClickLike.
 */
package com.ixvidex.mechat;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.TextAppearanceSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.apps.watchme.Ffmpeg;
import com.ixvidex.channel.ChannelInfo;
import com.ixvidex.channel.ChannelSettingActivity;
import com.ixvidex.costom.CircleTransform;
import com.ixvidex.costom.NinegridLayout;
import com.ixvidex.costom.RecyclerImageView;
import com.ixvidex.talk1.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public abstract class GovernmentNextAdapter extends BaseAdapter {
    private List<Object> list;
    private LayoutInflater inflater;
    /**
     * A single holder field shared by all getView calls. It always refers to the holder of the row
     * currently being bound.
     */
    private ViewHolder viewHolder;
    private Context context;
    /**
     * Parent channel whose sIcon, default_profile and default_banner stand in for posts that lack
     * them.
     */
    private ChannelInfo channelInfo;
    /**
     * Created on first use and reused for later prompts.
     */
    private PopuDialog popuTips;
    private StartLiveStream startLiveStream;

    public GovernmentNextAdapter(Context context, List<Object> list, ChannelInfo info, StartLiveStream live) {
        this.list = list;
        inflater = LayoutInflater.from(context);
        this.context = context;
        channelInfo = info;
        startLiveStream = live;
    }

    /**
     * Replaces the shown list by reference and refreshes the rows.
     */
    public void update(List<Object> newList) {
        list = newList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list != null ? list.size() : 0;
    }

    @Override
    public Object getItem(int i) {
        return list != null ? list.get(i) : null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        // A new row looks up its child views once and caches them in the view's tag. A recycled
        // row reads them back from the tag.
        if (view == null) {
            view = inflater.inflate(R.layout.layout_government_profile, null);
            viewHolder = new ViewHolder();
            viewHolder.profile_img = (RecyclerImageView) view.findViewById(R.id.profile_img);
            viewHolder.chanel_name = (TextView) view.findViewById(R.id.chanel_name);
            viewHolder.Date = (TextView) view.findViewById(R.id.date);
            viewHolder.Content = (TextView) view.findViewById(R.id.content);
            viewHolder.like_num = (TextView) view.findViewById(R.id.like_num);
            viewHolder.comment_num = (TextView) view.findViewById(R.id.comment_num);
            viewHolder.nineimg = (NinegridLayout) view.findViewById(R.id.nineimg);
            viewHolder.like_img = (ImageView) view.findViewById(R.id.like_img);
            viewHolder.comment_img = (ImageView) view.findViewById(R.id.comment_img);
            view.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) view.getTag();
        }
        // set view data
        final ChannelInfo item = (ChannelInfo) list.get(i);
        // The channel icon is written into the post itself, so the fallback stays on the item
        // afterwards.
        if (TextUtils.isEmpty(item.sIcon)) {
            item.sIcon = channelInfo.sIcon;
        }
        if (item.author != null && !TextUtils.isEmpty(item.author.avator)) {
            // Cancelling any pending load for this image view stops a recycled row from showing a
            // previous row's avatar when the older request finishes. The author's avatar takes
            // priority over the post icon.
            Picasso.with(view.getContext()).cancelRequest(viewHolder.profile_img);
            Picasso.with(context).load(item.author.avator).resize(100, 100).centerCrop().placeholder(channelInfo.default_profile).transform(new CircleTransform()).into(viewHolder.profile_img);
        } else {
            Picasso.with(view.getContext()).cancelRequest(viewHolder.profile_img);
            // With no icon, the load is given a null path, so only the placeholder can appear.
            Picasso.with(context).load(TextUtils.isEmpty(item.sIcon) ? null : item.sIcon).resize(100, 100).centerCrop().placeholder(channelInfo.default_profile).transform(new CircleTransform()).into(viewHolder.profile_img);
        }
        // The author's nickname is preferred, and the post title is the fallback.
        if (item.author != null && !TextUtils.isEmpty(item.author.nickname)) {
            viewHolder.chanel_name.setText(item.author.nickname);
        } else {
            viewHolder.chanel_name.setText(item.sTitle);
        }
        // The content is URI-decoded. If a location is present, " ~ " plus the location is
        // appended in the GovernmentLocation style; for example, content "Hi" with location "Park"
        // shows "Hi ~ Park".
        if (TextUtils.isEmpty(item.sLocation)) {
            viewHolder.Content.setText(Uri.decode(item.sContent));
        } else {
            String text = " ~ " + item.sLocation;
            SpannableString spannableString = new SpannableString(text);
            spannableString.setSpan(new TextAppearanceSpan(context,
                            R.style.GovernmentLocation), 0,
                    text.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            viewHolder.Content.setText(Uri.decode(item.sContent));
            viewHolder.Content.append(spannableString);
        }
        viewHolder.Date.setText(item.getDate());
        // A count that is empty or "0" is shown blank instead of as zero.
        if (TextUtils.isEmpty(item.sLikeNum) || item.sLikeNum.equals("0")) {
            viewHolder.like_num.setText("");
        } else {
            viewHolder.like_num.setText(item.sLikeNum);
        }
        if (TextUtils.isEmpty(item.sCommentNum) || item.sCommentNum.equals("0")) {
            viewHolder.comment_num.setText("");
        } else {
            viewHolder.comment_num.setText(item.sCommentNum);
        }
        // The listener is set again on every bind and captures this row's item, so a recycled view
        // never acts on the post it showed before.
        viewHolder.comment_img.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                item.default_banner = channelInfo.default_banner;
                item.default_profile = channelInfo.default_profile;
                MeChatApp.mInstance.setCurrChannelInfo(item);
                // No broadcast_id means an ordinary post, which opens in the moment detail screen.
                // Otherwise, the author's own broadcast goes to startLiveStream, and anyone else's
                // opens the livestream screen.
                if (TextUtils.isEmpty(item.broadcast_id)) {
                    Intent intent = new Intent(context, GovermentOutlineMomentActivity.class);
                    context.startActivity(intent);
                } else {
                    // The author counts as the current user when author.userid equals the iId
                    // returned by getUser_2.
                    if (item.author != null && item.author.userid == MeChatApp.mInstance.getUser_2().iId) {
                        if (startLiveStream != null) {
                            startLiveStream.start(item.broadcast_id, item.sContent);
                        }
                    } else {
                        // When Ffmpeg reports nothing installed, the download prompt is shown; the
                        // livestream screen is started either way.
                        if (!Ffmpeg.isExistFfmpeg(context)) {
                            popuTips();
                        }
                        Intent intent = new Intent(context, GovernmentLivestreamActivity.class);
                        intent.putExtra("id", item.broadcast_id);
                        context.startActivity(intent);
                    }
                }
            }
        });

        viewHolder.nineimg.setImagesData(item.img_list);
        viewHolder.nineimg.setNineClick(new NinegridLayout.NineClick() {
            @Override
            public void click(int position) {
                item.default_banner = channelInfo.default_banner;
                item.default_profile = channelInfo.default_profile;
                MeChatApp.mInstance.setCurrChannelInfo(item);
                // The images are handed to the preview through the static
                // GovernmentPreviewActivity.list, not through the intent, so the field must be set
                // before the activity starts. position picks the tapped image.
                if (TextUtils.isEmpty(item.broadcast_id)) {
                    GovernmentPreviewActivity.list = item.img_list;
                    Intent intent = new Intent(context, GovernmentPreviewActivity.class);
                    intent.putExtra("position", position);
                    intent.putExtra("title", item.sContent);
                    context.startActivity(intent);
                } else {
                    // Same branching as the comment icon, but without the Ffmpeg check.
                    if (item.author != null && item.author.userid == MeChatApp.mInstance.getUser_2().iId) {
                        if (startLiveStream != null) {
                            startLiveStream.start(item.broadcast_id, item.sContent);
                        }
                    } else {
                        Intent intent = new Intent(context, GovernmentLivestreamActivity.class);
                        intent.putExtra("id", item.broadcast_id);
                        context.startActivity(intent);
                    }
                }
            }
        });
        // set like
        if (item.iPressLike == 0) {
            viewHolder.like_img.setBackgroundResource(R.drawable.btn_like);
            viewHolder.like_img.setClickable(true);
            viewHolder.like_img.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ClickLike(item);
                }
            });
        } else {
            viewHolder.like_img.setBackgroundResource(R.drawable.btn_liked_press);
            viewHolder.like_img.setClickable(false);
        }

        return view;
    }

    /**
     * Called when the user taps the like icon of a post not yet liked (iPressLike 0). The subclass
     * carries out the like.
     */
    public abstract void ClickLike(ChannelInfo chanel1);

    public class ViewHolder {
        public RecyclerImageView profile_img;
        public TextView chanel_name;
        public TextView Date;
        public TextView Content;
        public TextView like_num;
        public NinegridLayout nineimg;
        public ImageView like_img;
        public TextView comment_num;
        public ImageView comment_img;
    }

    /**
     * Builds the dialog once, with a listener that opens ChannelSettingActivity with auto set to
     * true when the user confirms. Buttons, title and text are set again before each show.
     */
    private void popuTips() {
        if (popuTips == null) {
            popuTips = new PopuDialog(context);
            popuTips.setPopuIcon(0);
            popuTips.setOnPopuClickListen(new PopuDialog.OnPopuClick() {
                @Override
                public void onClick(boolean isOK) {
                    if (isOK) {
                        Intent intent = new Intent(context, ChannelSettingActivity.class);
                        intent.putExtra("auto", true);
                        context.startActivity(intent);
                    }
                }
            });
        }
        popuTips.setPopuButton(R.string.STR_DOWNLOAD, R.string.STR_CANCEL);
        popuTips.setPopuTitle(R.string.STR_LIVE_STREAMING);
        popuTips.setPopuText(R.string.STR_DOWNLOAD_SO_TIPS);
        popuTips.show();
    }

    /**
     * Receives the broadcast id and the post content when the current user taps their own
     * broadcast.
     */
    public interface StartLiveStream {
        void start(String id, String title);
    }
}
