// Stand-in for the BluePay SDK's BlueInitCallback: only the members this SDK calls.
package com.bluepay.interfaceClass;

public interface BlueInitCallback {

    void initComplete(String code, String description);
}
