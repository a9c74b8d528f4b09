/*
 * Renders one row per MessageModel in a chat view and picks a receive or send layout from the
 * message's direction flag. getView inflates that layout and fills in the text and date. It then
 * hands the badge TextView and the bubble container to the private helper, which colours both and
 * writes the initials. Received messages show the initials of the nameTo given at construction,
 * and sent ones show the fixed letter M.
 */
package com.lanmeno.im.Adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.OvalShape;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lanmeno.im.DataModels.MessageModel;
import com.lanmeno.imonepbxclient.R;

import java.util.List;

public class MessageAdapter extends ArrayAdapter<MessageModel> {
    Context mContext;
    List<MessageModel> data = null;
    /**
     * Name of the other party; it is used only for the initials badge on received messages.
     */
    String nameTo;

    public MessageAdapter(Context context, int resource, List<MessageModel> objects, String nameTo) {
        super(context, resource, objects);
        this.mContext = context;
        this.data = objects;
        this.nameTo = nameTo;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MessageModel messageModelObject = data.get(position);
        // The context must be an Activity for this cast to succeed.
        LayoutInflater inflater = ((Activity) mContext).getLayoutInflater();

        // convertView is ignored and a new row is inflated on every call, so a recycled view built
        // from the other layout is never reused for the wrong direction.
        View row;
        if(messageModelObject.ismIn_Out_Message()){
            row = inflater.inflate(R.layout.inflater_messagereceiveviewxml, parent, false);
        }else{
            row = inflater.inflate(R.layout.inflater_messagesendviewxml, parent, false);
        }

        TextView textViewMessage = (TextView) row.findViewById(R.id.TxtMessage);
        TextView textViewMessageDate = (TextView) row.findViewById(R.id.TxtDate);
        TextView textViewIconConversation = (TextView) row.findViewById(R.id.textViewIconConversation);
        LinearLayout llContainerMessage = (LinearLayout) row.findViewById(R.id.containerTextMessage);

        // True selects the receive colours and the nameTo initials; false passes "M", which the
        // helper's single-character branch keeps as "M".
        if(messageModelObject.ismIn_Out_Message()){
            DrawCircleShapeAndAddInitialToTextViewIdentifier(nameTo,textViewIconConversation,llContainerMessage, messageModelObject.ismIn_Out_Message());
        }else{
            DrawCircleShapeAndAddInitialToTextViewIdentifier("M",textViewIconConversation,llContainerMessage, messageModelObject.ismIn_Out_Message());
        }


        textViewMessage.setText(messageModelObject.getmMessage());
        textViewMessageDate.setText(messageModelObject.getmDateReceiveStringFormatted());

        return row;
    }

    /**
     * Requires the container's background to be a GradientDrawable, because it is cast and
     * recoloured in place; the badge gets a new oval drawable on each call.
     */
    private void DrawCircleShapeAndAddInitialToTextViewIdentifier(String nameTo,TextView txtIdentifier,LinearLayout llContainerMessage,boolean isReceiverMessage) {

        ShapeDrawable sd = new ShapeDrawable(new OvalShape());
        if(isReceiverMessage){
            sd.getPaint().setColor(Color.parseColor("#e6e7e8"));
            txtIdentifier.setTextColor(Color.parseColor("#58585b"));

            GradientDrawable sdLLContainer = (GradientDrawable) llContainerMessage.getBackground();
            sdLLContainer.setColor(Color.parseColor("#A9F2F2F2"));
        }else{
            sd.getPaint().setColor(Color.parseColor("#009aa7"));
            txtIdentifier.setTextColor(Color.parseColor("#FFFFFF"));

            GradientDrawable sdLLContainer = (GradientDrawable) llContainerMessage.getBackground();
            sdLLContainer.setColor(Color.parseColor("#1F009aa7"));
        }


        sd.getPaint().setStyle(Paint.Style.FILL);
        txtIdentifier.setBackgroundDrawable(sd);
        // Stays empty when nameTo is null or empty, so the badge then shows no text; otherwise,
        // for example, "sam" becomes "SA".
        String earlyName = new String();
        if(nameTo != null && nameTo.length() > 1) {
            earlyName = nameTo.subSequence(0, 2).toString().toUpperCase();
        } else if(nameTo != null && nameTo.length() == 1){
            earlyName = nameTo.toUpperCase();
        }
        txtIdentifier.setText(earlyName);
    }


}
