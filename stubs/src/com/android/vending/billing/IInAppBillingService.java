// Stand-in for the Google Play in-app billing service interface (IInAppBillingService.aidl, API 3)
// that the project's BillingHelper binds to. No Play store can be bound in this build, so
// Stub.asInterface hands out Stub.standIn, the unpaid UnpaidBillingService. Only tests may
// replace Stub.standIn.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

public interface IInAppBillingService {

    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    abstract class Stub {
        public static IInAppBillingService standIn = new UnpaidBillingService();

        public static IInAppBillingService asInterface(IBinder binder) {
            return standIn;
        }
    }
}
