/*
 * List adapter that shows ChannelCategoryInfo titles in the settings row layout, with each row's
 * button, switch image and unread badge hidden. updataList swaps in a new list and tells the view
 * to redraw.
 */
package com.ixvidex.channel;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixvidex.costom.CircleTextView;
import com.ixvidex.talk1.R;

import java.util.ArrayList;
import java.util.List;

public class CategroyAdpter
  extends BaseAdapter
{
  private Context context;
  private List<CreateChannelActivity.ChannelCategoryInfo> lsCate = null;
  private LayoutInflater la;
  
  public CategroyAdpter(Context context, ArrayList<CreateChannelActivity.ChannelCategoryInfo> lsCate)
  {
    this.context = context;
    this.lsCate = lsCate;
  }
  
  public void updataList(ArrayList<CreateChannelActivity.ChannelCategoryInfo> lsCate)
  {
    this.lsCate = lsCate;
    notifyDataSetChanged();
  }
  
  public int getCount()
  {
    return lsCate.size();
  }
  
  public CreateChannelActivity.ChannelCategoryInfo getItem(int position)
  {
    return lsCate.get(position);
  }
  
  public long getItemId(int position)
  {
    return position;
  }
  
  public View getView(int position, View convertView, ViewGroup parent)
  {
    // Inflates only when no recycled row is given, and without a parent, so the row keeps no
    // layout params from the list.
    if (convertView == null)
    {
      la = LayoutInflater.from(context);
      convertView = la.inflate(R.layout.mechat_setting_item, null);
    }
    // Rows stay blank when the list is null.
    if (lsCate != null)
    {
      CreateChannelActivity.ChannelCategoryInfo stInfo = lsCate.get(position);
      TextView tvSettingItem = (TextView)convertView.findViewById(R.id.tvItem);
      tvSettingItem.setText(stInfo.sTitle);
      
      Button btnNext = (Button)convertView.findViewById(R.id.btnNext);
      // Hidden on every bind, because a recycled row may arrive in any state.
      btnNext.setVisibility(8);
      
      ImageView imgvOnOff = (ImageView)convertView.findViewById(R.id.imgvOnOff);
      imgvOnOff.setVisibility(8);
      
      CircleTextView tvSettingUnread = (CircleTextView)convertView.findViewById(R.id.tvSettingUnread);
      tvSettingUnread.setVisibility(8);
    }
    return convertView;
  }
}
