/*
 * Callback an activity implements to receive pushed messages together with their message id.
 */
package app.message;

import com.pelrofen.tianshu.message.data.BaseMessage;

public interface MessageHandler {
    boolean handleMessage(BaseMessage message, String messageId);
}
