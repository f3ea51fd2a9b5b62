/*
 * Shows the FAQs of one section as cards in a RecyclerView. The list is read once in the
 * constructor from the local database by section id and never reloaded. A null result gives zero
 * items. Binding fills the title, a yyyy-MM-dd date taken from a millisecond timestamp string, and
 * an image loaded by URL. Leftover images are cleared when an item has none. A tap on a card
 * passes the holder's FAQ id to the list fragment.
 */
package com.miraro.chatbot.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.miraro.chatbot.data.ElvaYYDbData;
import com.miraro.chatbot.db.model.Faq;
import com.miraro.chatbot.utils.CommonUtils;
import com.miraro.chatbot.utils.ResUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class RecyclerViewAdapter extends RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder> {

    /**
     * Null if the database lookup returns null; every method checks for that.
     */
    private List<Faq> faqList;
    private Context mContext;
    private ListFragment listFragment;

    public RecyclerViewAdapter(Context context,String sectionID,ListFragment listFragment) {
        mContext = context;
        this.listFragment = listFragment;
        ElvaYYDbData elvaYYDbData = new ElvaYYDbData();
        faqList = elvaYYDbData.getFaqListBySectionId(sectionID);
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext())
                .inflate(ResUtils.getId(mContext, "layout",  "ab__op_list_item_card_main"), parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        // Normally not reached, since getItemCount reports 0 when the list is null.
        if (null == faqList){
            return;
        }
        final View view = holder.mView;
        holder.tvTitle.setText(faqList.get(position).getTitle());
		// The stored time must be a decimal count of milliseconds, or parseLong throws and binding
		// fails.
		if (!CommonUtils.isEmpty(faqList.get(position).getLastUpdateTime())){
			holder.tvDate.setText(getDateToString(Long.parseLong(faqList.get(position).getLastUpdateTime())));
		}else{
			// Clears the date a recycled holder may still show.
			holder.tvDate.setText("");
		}
        String imgUrl = faqList.get(position).getImgUrl();
        if (!CommonUtils.isEmpty(faqList.get(position).getImgUrl())  ){
            if (!TextUtils.isEmpty(imgUrl)){
                try{
                    DisplayImageOptions options = new DisplayImageOptions.Builder()
                            .cacheInMemory(true)
                            .cacheOnDisk(true)
                            .build();
                    // Caches in memory and on disk; a null listener means no load callbacks.
                    ImageLoader.getInstance().displayImage(imgUrl, holder.img, options, null);
                }catch (Exception e) {
                    e.printStackTrace();
                }
            }
            if (!CommonUtils.isEmpty(faqList.get(position).getLastUpdateTime())){
                holder.tvDate.setText(getDateToString(Long.parseLong(faqList.get(position).getLastUpdateTime())));
            }
        }else{
            // A recycled holder may still show the image of the item it showed before.
            ImageLoader.getInstance().cancelDisplayTask(holder.img);
            holder.img.setImageDrawable(null);
        }

        // The click listener reads this field when tapped, so it always follows the item last
        // bound to the holder.
        holder.SetFAQId(faqList.get(position).getFaqId());
        // Each bind sets a new listener, replacing the one from the holder's previous item.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( listFragment != null){
                    // Passes only the FAQ id, with an empty string and null for the other two
                    // arguments.
                    listFragment.displayFaq(holder.FAQId,"",null);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        if( faqList == null){
           return  0;
        }
        return faqList.size();
    }

    /**
     * Formats in the device's default time zone, with a new formatter on each call.
     */
    private static String getDateToString(long time) {
        Date d = new Date(time);
        SimpleDateFormat sf = new SimpleDateFormat("yyyy-MM-dd");
        return sf.format(d);

    }

    /**
     * Finds its child views by resource name at runtime, so the card layout must define these
     * three ids.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {
        final View mView;
        final TextView tvTitle;
        final TextView tvDate;
		final ImageView img;
        public String FAQId;

        public void SetFAQId(String FAQId) {
            this.FAQId = FAQId;
        }

        public ViewHolder(View view) {
            super(view);
            mView = view;

            tvTitle = (TextView)view.findViewById(ResUtils.getId(view.getContext() ,"id","elva_card_title"));
            tvDate = (TextView)view.findViewById(ResUtils.getId(view.getContext() ,"id","elva_card_date"));
            img = (ImageView)view.findViewById(ResUtils.getId(view.getContext() ,"id","elva_card_img"));
        }

    }
}
