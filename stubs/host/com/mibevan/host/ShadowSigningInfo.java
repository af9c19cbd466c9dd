/*
 * STAND-IN for the phone's SigningInfo: a Robolectric shadow of android.content.pm.SigningInfo in
 * place of Robolectric's own, which keeps signers of its own and reports none for the SigningInfo
 * that the platform builds from an APK's signing details. Like the phone's, getApkContentsSigners
 * gives the signers of those signing details, so the update download's signers are compared for
 * real with the installed app's.
 */
package com.mibevan.host;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.content.pm.Signature;
import android.content.pm.SigningInfo;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

@Implements(SigningInfo.class)
public class ShadowSigningInfo {
    @RealObject
    private SigningInfo realObject;

    @Implementation
    protected Signature[] getApkContentsSigners() {
        return reflector(SigningInfoReflector.class, realObject).getApkContentsSigners();
    }

    @ForType(SigningInfo.class)
    interface SigningInfoReflector {
        @Direct
        Signature[] getApkContentsSigners();
    }
}
