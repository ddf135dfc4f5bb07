/*
 * Checks on a background task whether a digest of bytes obtained from the context through
 * reflection matches one of two expected hex strings; on a mismatch it shows an alert dialog built
 * through reflection, and dismissing the dialog finishes the activity. Class, method and field
 * names all come from decodeBase64. Each reflective helper swallows its exceptions and returns
 * null, and verifyDigest returns true whenever anything in its chain throws.
 */
package com.melsavio.browser_lite.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.util.Base64;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public class ReflectiveDialogHelper {
    public static void checkAndShowDialog(final Context context) {
        // The check runs in doInBackground, and the dialog is shown from onPostExecute on the main
        // thread.
        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return verifyDigest(context);
            }

            @Override
            protected void onPostExecute(Boolean aBoolean) {
                // The result is false only when a digest was computed and matched neither expected
                // value.
                if (!aBoolean) {
                    showAlertDialog(context);
                }
            }
        }.execute();
    }

    private static void showAlertDialog(final Context context) {
        // Creates the builder with the no-argument public constructor of the named class; any
        // failure leaves it null.
        final Object builder = newInstanceOf(decodeBase64(""), new Class[]{}, new Object[]{});
        invokeOneArg(builder, decodeBase64(""), android.R.string.dialog_alert_title, int.class);
        invokeOneArg(builder, decodeBase64(""), getLocalizedText(context), CharSequence.class);
        // A two-argument call with an int string resource and a null listener.
        invokeTwoArgs(builder, decodeBase64(""), android.R.string.ok, int.class, null, DialogInterface.OnClickListener.class);
        DialogInterface.OnDismissListener dismissListener = new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
                // The activity is finished only when the context really is an Activity; other
                // contexts just close the dialog.
                if (context instanceof Activity) {
                    ((Activity) context).finish();
                }
            }
        };
        invokeOneArg(builder, decodeBase64(""), dismissListener, DialogInterface.OnDismissListener.class);
        // A no-argument call on the builder yields the dialog object, a second call on that dialog
        // yields an inner object, and the inner object is given the transparent color resource
        // before a final no-argument call on the dialog.
        Object dialog = invokeNoArg(builder, decodeBase64(""));
        Object inner = invokeNoArg(dialog, decodeBase64(""));
        invokeOneArg(inner, decodeBase64(""), android.R.color.transparent, int.class);
        invokeNoArg(dialog, decodeBase64(""));

    }

    private static boolean verifyDigest(Context context) {
        try {
            // Each step feeds the next: an object and a string are taken from the context, passed
            // with the int 64 to a two-argument method, and a public field of the result is read.
            Object handle = invokeNoArg(context, decodeBase64(""));
            String name = (String) invokeNoArg(context, decodeBase64(""));
            Object info = invokeTwoArgs(handle, decodeBase64(""),
                    name, String.class, 64, int.class);
            Object values = getFieldValue(info, decodeBase64(""));
            // Only the first element is hashed. When the field is null, first is null, invokeNoArg
            // throws NullPointerException, and the catch returns true.
            Object first = (values == null ? null : ((Object[]) values)[0]);
            byte[] bytes = (byte[]) invokeNoArg(first, decodeBase64(""));

            String stringDigest = digestToHex(bytes);
            // If no digest was produced, stringDigest is null, equals throws, and the catch makes
            // the method return true.
            return (stringDigest.equals(decodeBase64("")) || stringDigest.equals(decodeBase64("")));
        } catch (Exception ex) {
        }
        return true;
    }

    private static final String decodeBase64(String str) {
        // Decodes with the DEFAULT flags and builds the string from the bytes in the platform's
        // default charset.
        byte[] bStr = Base64.decode(str, Base64.DEFAULT);
        return new String(bStr);
    }

    private static String getLocalizedText(Context context) {
        // Chooses between two decoded texts by comparing the default locale's language code,
        // ignoring case.
        String language = Locale.getDefault().getLanguage();
        if (language.equalsIgnoreCase("")) {
            return decodeBase64("");
        } else {
            return decodeBase64("");
        }
    }

    private static Object invokeNoArg(Object stub, String methodName) {
        // getClass runs outside the try, so a null target throws NullPointerException instead of
        // returning null; getMethod finds only public methods, inherited ones included.
        Class<?> clazz = stub.getClass();
        try {
            Method method = clazz.getMethod(methodName);
            return method.invoke(stub);
        } catch (Exception ex) {
        }
        return null;
    }

    private static Object invokeOneArg(Object stub, String methodName, Object arg1, Class<? extends Object> arg1ZClass) {
        Class<?> clazz = stub.getClass();
        Method method;
        try {
            // The parameter type must match the declared type exactly, for example int.class for
            // an int parameter, while invoke unboxes the Integer argument.
            method = clazz.getMethod(methodName, arg1ZClass);
            return method.invoke(stub, arg1);
        } catch (Exception ex) {
        }

        return null;
    }

    private static Object invokeTwoArgs(Object stub, String methodName, Object arg1, Class<? extends Object> arg1ZClass, Object arg2, Class<? extends Object> arg2ZClass) {
        Class<?> clazz = stub.getClass();
        Method method;
        try {
            method = clazz.getMethod(methodName, arg1ZClass, arg2ZClass);
            return method.invoke(stub, arg1, arg2);
        } catch (Exception ex) {
        }

        return null;
    }

    private static Object getFieldValue(Object stub, String fieldName) {
        try {
            Class<?> clazz = stub.getClass();
            // getField finds only public fields, inherited ones included.
            Field field = clazz.getField(fieldName);
            return field.get(stub);
        } catch (Exception ex) {
        }
        return null;
    }

    private static Object newInstanceOf(String name, Class<?>[] parameterTypes, Object[] objects) {
        Object obj = null;
        try {
            // The class is looked up by its full name, and any failure in lookup, constructor or
            // instantiation returns null.
            Class<?> clazz = Class.forName(name);
            Constructor<?> constructor = clazz.getConstructor(parameterTypes);
            obj = constructor.newInstance(objects);
        } catch (Exception ex) {
        }
        return obj;
    }

    private static String digestToHex(byte[] content) {
        byte[] digest = computeDigest(content);
        return toHex(digest);
    }

    private static String toHex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }

        // Each byte becomes two lowercase hex characters: 0x0A gives "0a", and the byte -1 gives
        // "ff" because masking with 0xff stops sign extension.
        final char[] hexArray = "0123456789abcdef".toCharArray();
        final StringBuilder buffer = new StringBuilder(bytes.length * 2);

        for (int i = 0; i < bytes.length; i++) {
            int value = 0xff & (int) bytes[i];
            buffer.append(hexArray[(value >> 4)]);
            buffer.append(hexArray[value & 0x0F]);
        }

        return buffer.toString();
    }

    /**
     * Returns null when the digest algorithm is not available, which makes digestToHex return null
     * as well.
     */
    private static byte[] computeDigest(byte[] content) {
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("");
        } catch (NoSuchAlgorithmException ex) {
        }

        if (digest != null) {
            digest.update(content);
            return digest.digest();
        }

        return null;
    }
}
