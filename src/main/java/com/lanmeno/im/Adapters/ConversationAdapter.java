/*
 * Binds a list of ConversationModel items to list rows, one row per conversation. For each row,
 * getView reads the name and unread flag from the list and fetches the conversation's messages
 * through IMController.imModelObject's database. It shows the first returned message's text and
 * formatted date. The unread flag decides the styling of the name, the text colours, the row
 * background and the round initials badge that the private helper draws. Both branches set every
 * one of these styles, so a recycled row keeps nothing from its previous use.
 */
package com.lanmeno.im.Adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmeno.im.Controllers.IMController;
import com.lanmeno.im.DataModels.ConversationModel;
import com.lanmeno.im.DataModels.MessageModel;
import com.lanmeno.imonepbxclient.R;

import java.util.List;

public class ConversationAdapter extends ArrayAdapter<ConversationModel> {

    /**
     * Kept so getView can cast it to Activity to get a layout inflater; a context that is not an
     * Activity fails that cast.
     */
    Context mContext;
    List<ConversationModel> data = null;
    int layoutResourceId;

    public ConversationAdapter(Context mContext,int layoutRes,List<ConversationModel> arr){

        super(mContext, layoutRes, arr);
        // The layoutRes argument is passed only to the superclass; rows are always inflated from
        // this fixed layout.
        this.layoutResourceId = R.layout.inflater_conversationviewxml;
        this.mContext = mContext;
        this.data = arr;

    }
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // Rows are recycled: a non-null convertView is reused as it is and only the fields below
        // are rewritten, so every styled property must be set on each call.
        if (row == null) {
            LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
        }
        ConversationModel conversationModel = data.get(position);

        TextView textName = (TextView) row.findViewById(R.id.txtToName);
        TextView textLastMessage = (TextView) row.findViewById(R.id.txtLastMessage);
        TextView textDate = (TextView) row.findViewById(R.id.txtLastMessageDate);
        TextView textIconConversation = (TextView) row.findViewById(R.id.textViewIconConversation);

        textName.setText(conversationModel.getmNameTo());

        if(data.size() > 0){
            // Queries the database once for every row drawn, on the thread calling getView; the
            // first element of the result is shown as the last message, so the result must not be
            // empty.
            List<MessageModel> messageModel = IMController.imModelObject.getDbIM().SelectAllMessages(data.get(position).getmID(), true);
            textLastMessage.setText(messageModel.get(0).getmMessage());
            textDate.setText(messageModel.get(0).getmDateReceiveStringFormatted());
            // The badge colour follows the same unread flag as the text styling below, so badge
            // and row always agree.
            DrawCircleShapeAndAddInitialToTextViewIdentifier(conversationModel.getmNameTo(),textIconConversation,data.get(position).ismUnReadOpen());
            if(data.get(position).ismUnReadOpen()){
                textName.setTypeface(null, Typeface.BOLD);
                // Colour strings are in #AARRGGBB form, so the leading AA byte makes the colour
                // partly transparent.
                textLastMessage.setTextColor(Color.parseColor("#AA488B84"));
                textDate.setTextColor(Color.parseColor("#AA488B84"));

                //change the color of cell
                LinearLayout llContainerConversationItem = (LinearLayout) row.findViewById(R.id.containerConversationItem);
                llContainerConversationItem.setBackgroundColor(Color.TRANSPARENT);
            }else {
                // A recycled row may come from an unread conversation: undo its bold name and background
                textName.setTypeface(null, Typeface.NORMAL);
                row.findViewById(R.id.containerConversationItem).setBackgroundColor(Color.parseColor("#6D6D6D"));
                textLastMessage.setTextColor(Color.parseColor("#E0E0E0"));
                textDate.setTextColor(Color.parseColor("#E0E0E0"));
            }
        }


        return row;
    }

    /**
     * Puts a filled oval ShapeDrawable behind the TextView and writes up to two upper-cased
     * leading characters of the name, so "sales" gives "SA" and "j" gives "J"; a null or empty
     * name reaches setText unchanged.
     */
    private void DrawCircleShapeAndAddInitialToTextViewIdentifier(String nameTo,TextView txtIdentifier,boolean isUnreadMessage) {
        ShapeDrawable sd = new ShapeDrawable(new OvalShape());
        if(!isUnreadMessage){
            sd.getPaint().setColor(Color.parseColor("#E0E0E0"));
        }else{
            sd.getPaint().setColor(Color.parseColor("#AA488B84"));
        }
        sd.getPaint().setStyle(Paint.Style.FILL);
        txtIdentifier.setBackgroundDrawable(sd);
        if(nameTo != null && nameTo.length() > 1) {
            nameTo = nameTo.subSequence(0, 2).toString().toUpperCase();
        } else if(nameTo != null && nameTo.length() == 1){
            nameTo = nameTo.toUpperCase();
        }
        txtIdentifier.setText(nameTo);
    }

}
