// Stand-in for data binding's DataBindingUtil (androidx.databinding:databinding-runtime, not
// served). No binding classes are generated here; the binding of a layout is the class named
// <LayoutNameCamel>Binding in the package "databinding" beside the activity's package (or one of
// its parent packages), e.g. layout simple_pdf_reader -> ...databinding.SimplePdfReaderBinding,
// and it has a static bind(View) that binds the layout's root view.
package androidx.databinding;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.InvocationTargetException;

public class DataBindingUtil {

    public static <T extends ViewDataBinding> T setContentView(Activity activity, int layoutId) {
        activity.setContentView(layoutId);
        ViewGroup content = activity.findViewById(android.R.id.content);
        View root = content.getChildAt(0);
        String className = bindingClassName(activity.getResources().getResourceEntryName(layoutId));
        String packageName = activity.getClass().getPackage().getName();
        while (true) {
            try {
                Class<?> bindingClass = Class.forName(packageName + ".databinding." + className, true, activity.getClassLoader());
                @SuppressWarnings("unchecked")
                T binding = (T) bindingClass.getMethod("bind", View.class).invoke(null, root);
                return binding;
            } catch (ClassNotFoundException e) {
                int dot = packageName.lastIndexOf('.');
                if (dot < 0) {
                    throw new IllegalArgumentException("No binding class " + className + " for layout " + layoutId, e);
                }
                packageName = packageName.substring(0, dot);
            } catch (NoSuchMethodException | IllegalAccessException e) {
                throw new IllegalStateException(className + " has no static bind(View)", e);
            } catch (InvocationTargetException e) {
                throw new RuntimeException(e.getCause());
            }
        }
    }

    /** simple_pdf_reader -> SimplePdfReaderBinding */
    private static String bindingClassName(String layoutName) {
        StringBuilder name = new StringBuilder();
        for (String part : layoutName.split("_")) {
            if (!part.isEmpty()) {
                name.append(Character.toUpperCase(part.charAt(0))).append(part.substring(1));
            }
        }
        return name.append("Binding").toString();
    }
}
