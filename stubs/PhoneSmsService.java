/*
 * Stand-in for the phone's SMS service ("isms"), a part of the device that Robolectric lacks: at
 * sdk 35 SmsManager.divideMessage asks it for the SMS subscription and says "Sms is not supported"
 * without it. It answers the calls that this makes: the subscription, and no SMS over IMS.
 * Robolectric's ShadowSmsManager records the texts sent.
 */
package stubs;

import android.os.Binder;

import com.android.internal.telephony.ISms;

import java.lang.reflect.Proxy;

import org.robolectric.shadows.ShadowServiceManager;

public final class PhoneSmsService {

    private static final int SUBSCRIPTION_ID = 1;

    /** Registers the stand-in as the device's "isms" service. */
    public static void install() {
        Binder binder = new Binder();
        ISms service = (ISms) Proxy.newProxyInstance(ISms.class.getClassLoader(), new Class<?>[]{ISms.class},
                (proxy, method, args) -> {
                    switch (method.getName()) {
                        case "asBinder":
                            return binder;
                        case "getPreferredSmsSubscription":
                            return SUBSCRIPTION_ID;
                        case "isImsSmsSupportedForSubscriber":
                            return false;
                        default:
                            throw new UnsupportedOperationException(method.getName());
                    }
                });
        ShadowServiceManager.addBinderService("isms", ISms.class, service);
    }
}
