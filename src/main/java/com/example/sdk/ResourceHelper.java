/*
 * Holds a text result and an arbitrary tag object; SignTask returns one with the Base64 result in
 * text. The static method finds an Android resource id by reflection over the app's generated R
 * class. It looks up the nested class named after the resource type, then reads the named static
 * int field. Any reflection failure is printed and yields 0.
 */
package com.example.sdk;

import android.content.Context;

public class ResourceHelper {

    /**
     * Starts as "" so callers can tell that no result was stored.
     */
    public String text = "";

    public Object tag;


    /**
     * 资源id的反射
     * @param context   当前activity
     * @param type  resource类型 比如 anim、id、layout、drawable 等等
     * @param varName   资源id
     * @return  成功返回资源id，失败返回0
     */
    public static int getResourceId(Context context, String type, String varName) {
        int resId = 0;
        String pkgName = context.getPackageName();
        try {
            // The R class is looked up under the context's package name; if it is not found, the
            // catch below prints the error and 0 is returned.
            Class<?> clazz = Class.forName(pkgName + ".R");
            Class<?>[] classes = clazz.getClasses();
            Class<?> desireClass = null;

            for (int i = 0; i < classes.length; ++i) {
                // Member class names look like "com.app.R$layout", so splitting on "$" and taking
                // index 1 gives "layout" to compare with type.
                if (classes[i].getName().split("\\$")[1].equals(type)) {
                    desireClass = classes[i];
                    break;
                }
            }

            // The argument to getInt is ignored for static fields like those in R.
            if (desireClass != null)
                resId = desireClass.getField(varName).getInt(
                        desireClass);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        }
        // Stays 0 when no nested class matches type or any caught exception occurs.
        return resId;
    }
}
