/*
 * Dropdown-style popup that lists strings and hands item clicks to the caller's listener, which is
 * attached directly to the list. The constructor stores context, inflater, selected item and items
 * before calling initView, because initView, adjustListHeight and the inner adapter all read those
 * fields. Rows come from the inner ItemAdapter, which reuses views through ViewHolder tags and
 * gives the row whose text equals selectedItem its own color.
 */
package com.zalreria.ksrcb.lbs;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.yitong.ksrcb.mbank.android.R;

import java.util.List;

import org.xutils.common.util.LogUtil;

public class SpinnerPopupWindow extends PopupWindow {
    private ListView listView;
    private Context context;
    private LayoutInflater inflater;
    private List<String> items;
    private ItemAdapter adapter;
    /**
     * Compared with equals against each row's text, so a null value highlights no row.
     */
    private String selectedItem;

    public SpinnerPopupWindow(Context context, String selectedItem, List<String> items, AdapterView.OnItemClickListener listener) {
        super(context);
        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.selectedItem = selectedItem;
        this.items = items;
        initView(listener);
    }

    private void initView(AdapterView.OnItemClickListener listener) {
        View view = inflater.inflate(R.layout.spiner_window_layout, null);
        setContentView(view);
        // The popup is as tall as its parent and as wide as its content; the list inside is sized
        // separately by adjustListHeight.
        setWidth(WindowManager.LayoutParams.WRAP_CONTENT);
        setHeight(WindowManager.LayoutParams.MATCH_PARENT);
        setFocusable(true);
        ColorDrawable dw = new ColorDrawable(0xb0000000);
        setBackgroundDrawable(dw);
        listView = (ListView) view.findViewById(R.id.listview);
        adapter = new ItemAdapter();
        listView.setAdapter(adapter);
        // Runs after the adapter is set and depends only on the item count.
        adjustListHeight();
        listView.setOnItemClickListener(listener);
    }

    private void adjustListHeight() {
        ViewGroup.LayoutParams layoutParams = listView.getLayoutParams();
        // More than six items caps the list at half the display height, for example 960 px on a
        // 1920 px display; six or fewer wrap their content.
        if (items.size() > 6) {
            // With a context that is not an Activity and more than six items, the height from the
            // inflated layout is kept.
            if (context instanceof Activity) {
                layoutParams.height = ((Activity) context).getWindowManager()
                        .getDefaultDisplay().getHeight() / 2;
            }

        } else {
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT;
        listView.setLayoutParams(layoutParams);
    }

    private class ViewHolder {
        private TextView nameText;
    }

    private class ItemAdapter extends BaseAdapter {
        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public Object getItem(int arg0) {
            return items.get(arg0);
        }

        @Override
        public long getItemId(int arg0) {
            // The position doubles as the item id.
            return arg0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup arg2) {
            ViewHolder holder = null;
            // Reused rows carry their holder in the tag, so each row view inflates its layout and
            // looks up tv_name only once.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.spiner_item_layout, null);
                holder.nameText = (TextView) convertView.findViewById(R.id.tv_name);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            holder.nameText.setText(getItem(position).toString());
            LogUtil.w("length: "+items.size());
            // Both branches set a color because a reused row would otherwise keep the color of the
            // item it showed before; every item equal to selectedItem is highlighted, duplicates
            // included.
            if(getItem(position).toString().equals(selectedItem)){
                LogUtil.w("循环： "+getItem(position).toString()+" 选中： "+selectedItem);
                LogUtil.w("============被选中的颜色=========");
                holder.nameText.setTextColor(context.getResources().getColor(R.color.branch_text_color));
            }else{
                LogUtil.w("循环： "+getItem(position).toString()+" 选中： "+selectedItem);
                LogUtil.w("============未被选中的颜色=========");
                holder.nameText.setTextColor(context.getResources().getColor(R.color.search_text_color));
            }
            return convertView;
        }

    }
}
