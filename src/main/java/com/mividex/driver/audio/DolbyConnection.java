/*
 * Handles the binding made by DolbyDisabler. On connect it reaches the effect service through its
 * AIDL stub's asInterface by reflection. It then walks the interface's public methods and switches
 * the effect off through setEffectOn(false). It always unbinds afterwards, even when the binder is
 * null or reflection throws.
 */
package com.mividex.driver.audio;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import com.mividex.driver.util.Logger;

import java.lang.reflect.Method;

final class DolbyConnection implements ServiceConnection
{
    final AudioVolume.DolbyDisabler disabler;

    DolbyConnection(AudioVolume.DolbyDisabler disabler)
    {
        this.disabler = disabler;
    }

    @Override
    public final void onServiceConnected(ComponentName name, IBinder service)
    {
        Logger.debug(AudioVolume.TAG, "dolby service connected");
        if (service != null)
        {
            Logger.debug(AudioVolume.TAG, "try to close dolby effect");
            try
            {
                Class dolbyClass = Class.forName("android.media.dolby.IDolbyMobileSystemInterface$Stub");
                Method asInterfaceMethod = dolbyClass.getMethod("asInterface", new Class[]{IBinder.class});
                if (!asInterfaceMethod.isAccessible())
                    asInterfaceMethod.setAccessible(true);
                Object systemInterface = asInterfaceMethod.invoke(dolbyClass, service);
                if (systemInterface == null)
                {
                    Logger.debug(AudioVolume.TAG, "dolby service interface is null");
                }
                else
                {
                    // getMethods returns methods in no set order. If setEffectOn comes before
                    // getEffectOn, it is called even when the effect was already off.
                    Method[] declaredMethods = systemInterface.getClass().getMethods();
                    if (declaredMethods != null)
                    {
                        for (Method method : declaredMethods)
                        {
                            if (method.getName().equals("getEffectOn"))
                            {
                                // Stops the scan when the effect is already off, so setEffectOn is
                                // skipped if it comes later in the array.
                                if (!((Boolean) method.invoke(systemInterface)))
                                {
                                    Logger.debug(AudioVolume.TAG, "dolby effect is already off");
                                    break;
                                }
                            }
                            else if (method.getName().equals("setEffectOn"))
                            {
                                method.invoke(systemInterface, false);
                                Logger.debug(AudioVolume.TAG, "dolby effect is now off");
                            }
                        }
                    }
                }
            }
            catch (Exception e)
            {
                e.printStackTrace();
            }
        }
        // The binding is dropped right after the one attempt, so onServiceDisconnected is not
        // expected to run as a result of this call.
        disabler.context.unbindService(disabler.dolbyConnection);
    }

    @Override
    public final void onServiceDisconnected(ComponentName name)
    {
        Logger.debug(AudioVolume.TAG, "dolby service disconnected");
    }
}
