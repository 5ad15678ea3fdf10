/*
 * Carries the app id passed to identify; because getAppId uses String.valueOf, a null id is read
 * back as the text "null".
 */
package com.lanvenor.analyticsone.payload;

public class IdentifyPayload extends Payload {
    public IdentifyPayload(String appId){
        super(PayloadType.identify);
        putValue("appId", appId);
    }

    public String getAppId(){
        return String.valueOf(get("appId"));
    }

    @Override
    public String toString() {
        return "IdentifyPayload{"
                + "\"userId=\"" + getAppId() + "}";
    }
}
