/*
 * A MessageInfo subclass that holds a day as its content and time. It is built either from epoch
 * milliseconds or from a day string parsed with ClientUtil.dayMessageFormat. In both cases its id
 * is generated from the stored time, and getId never returns null.
 */
package net.calrora.client.views.chat.cell;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Optional;

import net.calrora.client.connector.ClientSingleton;
import net.calrora.client.connector.utils.ClientUtil;

import smile.cti.client.ClientConnector;
import smile.cti.client.MessageInfo;
import smile.util.Utils;

public class MessageInfoDate extends MessageInfo {
    public static final int DATE_STATUS = -100000;

    private String content="";
    private long time = 0;

    public MessageInfoDate(final long time){
        this.time = time;
        Optional<ClientConnector> optionalClientConnector = ClientSingleton.getInstance().getClientConnector();
        // Without a connector, the content stays the empty string set by the field initializer.
        optionalClientConnector.ifPresent(clientConnector -> {
            content = ClientSingleton.getInstance()
                    .getDateWMonthString(time);

        });
        setId(Utils.generateGUID(time));
    }

    public MessageInfoDate(String day ){
        content = day;
        SimpleDateFormat f =new SimpleDateFormat(ClientUtil.dayMessageFormat);
        try {
            Date d =f.parse(day);
            time = d.getTime();

        } catch (ParseException e) {
            e.printStackTrace();
        }
        setId(Utils.generateGUID(time));

    }

    @Override
    public long getTime() {
        return time;
    }

    @Override
    public String getContent() {
        return content;
    }

    @Override
    public String getId() {
        return super.getId()==null ? "" : super.getId();
    }

    @Override
    public String toString() {
        return super.toString() + " " + content;
    }
}
