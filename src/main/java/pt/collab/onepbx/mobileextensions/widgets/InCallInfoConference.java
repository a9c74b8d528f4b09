/*
 * Shows one minimized in-call header for a conference that joins the remote names of two call
 * sessions with " & ". The constructor sets up the minimized view, starts the elapsed-time display
 * and resolves both names at once through updateRemoteName. Each name is first taken from the SIP
 * contact, or from a known user, with the number prefix stripped. A background thread then looks
 * up the phone contact. If one exists, it posts to userHandler, which swaps the shown text for the
 * contact's name in the joined string. The joined string is shared state, written on the
 * constructing thread and by the handler.
 */
package pt.collab.onepbx.mobileextensions.widgets;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;

import pt.collab.onepbx.mobileextensions.api.SipCallSession;
import pt.collab.onepbx.mobileextensions.api.SipUri;
import pt.collab.onepbx.mobileextensions.config.Config;
import pt.collab.onepbx.mobileextensions.models.CallerInfo;
import pt.collab.onepbx.mobileextensions.utils.contacts.ContactHelper;
import pt.collab.onepbx.mobileextensions.utils.contacts.Item;

public class InCallInfoConference extends InCallInfo2 {
    private SipCallSession callInfo1;
    private SipCallSession callInfo2;
    private String conferenceRemoteNames = "";

    /**
     * Both sessions must be non-null, since updateRemoteName reads the remote contact of each at
     * once.
     */
    public InCallInfoConference(Context context, AttributeSet attrs, SipCallSession aCallInfo1, SipCallSession aCallInfo2) {
        super(context, attrs);
        callInfo1 = aCallInfo1;
        callInfo2 = aCallInfo2;

        // Gives the inherited callInfo its own empty session with call id -1, apart from the two
        // conference calls.
        callInfo = new SipCallSession();
        callInfo.setCallId(-1);

        setMinimizedMode(true);
        initControllerView();
        remoteNameMin.setFocusable(true);
        remoteNameMin.setTextSize(20);

        elapsedTimeMin.start();

        updateRemoteName();
    }

    @Override
    protected synchronized void updateRemoteName() {
        getRemoteName(callInfo1);
        getRemoteName(callInfo2);
    }

    private void getRemoteName(SipCallSession callInfo)
    {
        String aRemoteUri = callInfo.getRemoteContact();
        // A contact equal, ignoring case, to the last one handled is skipped. Two legs with the
        // same contact therefore add only one name.
        if (aRemoteUri != null && !aRemoteUri.equalsIgnoreCase(cachedRemoteUri)) {
            cachedRemoteUri = aRemoteUri;
            SipUri.ParsedSipContactInfos uriInfos = SipUri.parseSipContact(cachedRemoteUri);
            String text = SipUri.getDisplayedSimpleContact(aRemoteUri);


            // remove prefix if exists
            Item user = ContactHelper.getInstance().getUserFromNumber(text);

            if (user != null) {
                text = user.getName();
            } else if (text.equals(uriInfos.userName)) {
                if (text.length() >= Config.numberPrefix.length() && text.substring(0, Config.numberPrefix.length()).equals(Config.numberPrefix)) {
                    text = text.substring(Config.numberPrefix.length(), text.length());
                }
            }

            // The first name is only stored. The second is appended and then shown, so "Alice"
            // then "Bob" displays "Alice & Bob".
            if (conferenceRemoteNames.length() > 0)
            {
                conferenceRemoteNames = conferenceRemoteNames + " & " + text;
                remoteNameMin.setText(conferenceRemoteNames);
            }
            else
                conferenceRemoteNames = text;

            // The lookup runs off the UI thread. userHandler, which is bound to the looper of the
            // thread constructing the view, puts the contact's name in place of the text shown.
            final String shown = text;
            Thread t = new Thread() {
                @Override
                public void run() {
                    CallerInfo callerInfo = CallerInfo.getCallerInfoFromSipUri(getContext(), aRemoteUri);
                    if (callerInfo != null && callerInfo.contactExists) {
                        Message msg = userHandler.obtainMessage(0, callerInfo);
                        msg.getData().putString("shown", shown);
                        userHandler.sendMessage(msg);
                    }

                }
            };
            t.start();

        }
    }

    private final Handler userHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 0)
            {
                CallerInfo callerInfo = (CallerInfo) msg.obj;

                if (conferenceRemoteNames.length() > 0) {
                    // Every occurrence of the earlier shown text in the joined string is replaced
                    // with the contact name.
                    conferenceRemoteNames = conferenceRemoteNames.replace(msg.getData().getString("shown"), callerInfo.name);
                    remoteNameMin.setText(conferenceRemoteNames);
                }
                else
                    conferenceRemoteNames = callerInfo.name;
            }
        }
    };
}
