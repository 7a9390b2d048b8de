package com.vallevel.service.pushnotification.listener;

import android.content.Context;
import android.content.Intent;
import android.provider.Telephony;
import android.telephony.SmsMessage;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.pushnotification.parameters.SmsParameters;

import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Turns the received-SMS intents that the push observer forwards into SmsParameters and hands
 * them to its listeners; a data SMS gives its user data as the body.
 */
public class BSmsReceiver
{
	private static final String TAG = "BSmsReceiver - ";

	/**
	 * Told each received message; true when the listener handled it.
	 */
	public interface ISmsEventListener
	{
		public boolean handleSms(SmsParameters smsParameters);
	}

	private final CopyOnWriteArrayList<ISmsEventListener> _listeners = new CopyOnWriteArrayList<ISmsEventListener>();
	private final Context _context;

	public BSmsReceiver(Context a_Context, Map<String, String> a_Params)
	{
		_context = a_Context;
	}

	public void registerSmsEventListener(ISmsEventListener a_Listener)
	{
		if (a_Listener != null && !_listeners.contains(a_Listener))
			_listeners.add(a_Listener);
	}

	public void unregisterSmsEventListener(ISmsEventListener a_Listener)
	{
		_listeners.remove(a_Listener);
	}

	public void close()
	{
		_listeners.clear();
	}

	public void onNewCommand(Intent a_Intent)
	{
		SmsMessage[] messages;
		try
		{
			messages = Telephony.Sms.Intents.getMessagesFromIntent(a_Intent);
		}
		catch (Exception e)
		{
			Log.e(CoreConfig.logTag, TAG + "onNewCommand - unreadable SMS", e);
			return;
		}
		if (messages == null || messages.length == 0)
			return;
		StringBuilder body = new StringBuilder();
		for (SmsMessage message : messages)
		{
			if (message == null)
				continue;
			String text = message.getMessageBody();
			if (text == null && message.getUserData() != null)
				text = new String(message.getUserData());
			if (text != null)
				body.append(text);
		}
		SmsParameters params = new SmsParameters();
		params.body = body.toString();
		for (ISmsEventListener listener : _listeners)
			listener.handleSms(params);
	}
}
