/*
 * Builds a WebUIEventHandler from a class name by reflection. The factory loads the class, makes
 * one instance through its no-argument constructor, and looks up three public dialog methods by
 * their exact parameter types. Each interface method then invokes the matching method on that one
 * instance. Failures during construction become a WebUIEventProxyCreationFailException, while
 * failures during invocation are logged and give a null dialog.
 */
package com.linecorp.pion.promotion.channel;

import android.app.Dialog;
import android.content.Context;
import android.util.Log;
import android.webkit.JsPromptResult;
import android.webkit.JsResult;

import com.linecorp.pion.promotion.exception.WebUIEventProxyCreationFailException;

import java.lang.reflect.Method;

/**
 * A web UI event handler that forwards to a class known only by name, as the Unity side names it:
 * an instance made with its no-argument constructor and its three dialog methods.
 */
public class WebUIEventHandlerProxy implements WebUIEventHandler {
    private final Object handler;
    private final Method dialogAlert;
    private final Method dialogConfirm;
    private final Method dialogPrompt;

    private WebUIEventHandlerProxy(Class<?> handlerClass) throws ReflectiveOperationException {
        handler = handlerClass.getDeclaredConstructor().newInstance();
        // getMethod finds only public methods, inherited ones included, and only when the
        // parameter types match exactly.
        dialogAlert = handlerClass.getMethod("dialogAlert", Context.class, String.class, String.class, JsResult.class);
        dialogConfirm = handlerClass.getMethod("dialogConfirm", Context.class, String.class, String.class, JsResult.class);
        dialogPrompt = handlerClass.getMethod("dialogPrompt", Context.class, String.class, String.class, JsPromptResult.class);
    }

    public static WebUIEventHandlerProxy createWebUIEventHandlerProxy(String className) throws WebUIEventProxyCreationFailException {
        try {
            return new WebUIEventHandlerProxy(Class.forName(className));
        } catch (ReflectiveOperationException | RuntimeException e) {
            throw new WebUIEventProxyCreationFailException("Unable to create WebUIEventHandler from " + className + " : " + e, e);
        }
    }

    @Override
    public Dialog dialogAlert(Context context, String message, String code, JsResult result) {
        return forward(dialogAlert, context, message, code, result);
    }

    @Override
    public Dialog dialogConfirm(Context context, String message, String code, JsResult result) {
        return forward(dialogConfirm, context, message, code, result);
    }

    @Override
    public Dialog dialogPrompt(Context context, String message, String code, JsPromptResult result) {
        return forward(dialogPrompt, context, message, code, result);
    }

    /** A handler that fails gives no dialog, so the built-in one shows. */
    private Dialog forward(Method method, Object... arguments) {
        try {
            // An exception thrown by the target arrives as InvocationTargetException, which is a
            // ReflectiveOperationException. A returned object that is not a Dialog fails the cast.
            // Both give null.
            return (Dialog) method.invoke(handler, arguments);
        } catch (ReflectiveOperationException | ClassCastException e) {
            Log.e("PION_WebUIEventHandler", method.getName() + " failed", e);
            return null;
        }
    }
}
