/*
 * Exposes public static Java methods whose first parameter is a WebView to page script through
 * prompt(). The constructor collects those methods by reflection and builds the injection script
 * once, and getInjectUrl() hands that script out for loading into the page. handlePrompt takes a
 * prompt message, picks the method by name and argument count, converts each JSON argument with
 * convert(), invokes the method with the WebView in front, and returns the JSON answer that the
 * script parses as prompt's result. Function arguments become JsCallback objects that share the
 * injected name with the script.
 */
package com.dorsator.sdk.ui.webview.jsjava;

import android.webkit.WebView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * JS bridge through prompt(): the injected script gives window[name] one function per public
 * static method of the class whose first parameter is a WebView. A call goes to prompt() as
 * {"method":..,"types":[..],"args":[..]}; handlePrompt runs the method and answers
 * {"code":200,"result":..} or {"code":500,"result":"<error>"}.
 * A JS function argument stays in window[name].callbacks and reaches Java as a JsCallback;
 * window[name].callback(index, args...) calls it, as often as Java responds (BluePay answers
 * init and then the payment through one callback).
 */
public class JsPromptHandler {

    private String injectedName;
    /**
     * getMethods() yields only public methods, inherited ones included; a null clazz leaves this
     * empty, and the script then defines no method functions.
     */
    private List<Method> methods = new ArrayList<Method>();
    private String injectUrl;

    public JsPromptHandler(String name, Class clazz) {
        this.injectedName = name;
        if (clazz != null) {
            for (Method method : clazz.getMethods()) {
                Class<?>[] types = method.getParameterTypes();
                if (Modifier.isStatic(method.getModifiers())
                        && types.length > 0 && types[0] == WebView.class) {
                    methods.add(method);
                }
            }
        }
        // Built after methods is filled, because the script lists the method names.
        injectUrl = buildInjectUrl();
    }

    public String getInjectUrl() {
        return injectUrl;
    }

    public String handlePrompt(WebView view, String message) {
        try {
            JSONObject call = new JSONObject(message);
            String methodName = call.getString("method");
            JSONArray types = call.optJSONArray("types");
            JSONArray args = call.optJSONArray("args");
            // A missing args array means a call with no arguments.
            int count = args == null ? 0 : args.length();

            // Only name and count are compared, so of two same-named methods with equal arity, the
            // first in getMethods() order is used.
            Method method = findMethod(methodName, count);
            if (method == null) {
                return answer(500, "method not found: " + methodName + " with " + count + " arguments");
            }

            Class<?>[] paramTypes = method.getParameterTypes();
            // Slot 0 holds the WebView and JS argument i goes to slot i+1; e.g. add(WebView, int,
            // int) called from JS as add(2, 3) gives [view, 2, 3].
            Object[] values = new Object[count + 1];
            values[0] = view;
            for (int i = 0; i < count; i++) {
                // A short or missing types array gives null here, and convert then goes by the
                // parameter type alone.
                String type = types == null ? null : types.optString(i, null);
                Object arg = args.isNull(i) ? null : args.get(i);
                values[i + 1] = convert(view, paramTypes[i + 1], type, arg);
            }

            // Lets reflection call a public method even when its declaring class is not public.
            method.setAccessible(true);
            // The receiver is null because every collected method is static.
            Object result = method.invoke(null, values);
            return answer(200, result);
        } catch (InvocationTargetException e) {
            // Unwraps the invoked method's own exception so its message, not the reflection
            // wrapper's, goes back with code 500.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            cause.printStackTrace();
            return answer(500, errorText(cause));
        } catch (Throwable e) {
            e.printStackTrace();
            return answer(500, errorText(e));
        }
    }

    private Method findMethod(String name, int argCount) {
        for (Method method : methods) {
            // the WebView is not sent from JS
            if (method.getName().equals(name) && method.getParameterTypes().length == argCount + 1) {
                return method;
            }
        }
        return null;
    }

    private Object convert(WebView view, Class<?> paramType, String type, Object arg) throws Exception {
        // A JS function arrives as its callback index; it becomes a JsCallback only when the
        // parameter can hold one, so for an int parameter the index itself is passed.
        if ("function".equals(type) && paramType.isAssignableFrom(JsCallback.class)) {
            return new JsCallback(view, injectedName, toNumber(arg).intValue());
        }
        // A JsCallback parameter given anything other than a function also ends up null here.
        if (arg == null || paramType == JsCallback.class) {
            // null for objects, zero/false for primitives
            if (paramType == boolean.class) {
                return false;
            }
            if (!paramType.isPrimitive()) {
                return null;
            }
            // Primitives other than boolean go on with 0, so the numeric branches below yield 0 of
            // the right type.
            arg = 0;
        }
        if (paramType == String.class) {
            // Any JSON value becomes its text, so 5 arrives as "5" and an object as its serialized
            // JSON.
            return arg.toString();
        }
        if (paramType == int.class || paramType == Integer.class) {
            // Narrowing follows Java rules: 3.9 becomes 3, and a numeric string such as "12" is
            // parsed by toNumber.
            return toNumber(arg).intValue();
        }
        if (paramType == long.class || paramType == Long.class) {
            return toNumber(arg).longValue();
        }
        if (paramType == double.class || paramType == Double.class) {
            return toNumber(arg).doubleValue();
        }
        if (paramType == float.class || paramType == Float.class) {
            return toNumber(arg).floatValue();
        }
        if (paramType == short.class || paramType == Short.class) {
            return toNumber(arg).shortValue();
        }
        if (paramType == byte.class || paramType == Byte.class) {
            return toNumber(arg).byteValue();
        }
        if (paramType == boolean.class || paramType == Boolean.class) {
            if (arg instanceof Boolean) {
                return arg;
            }
            // Other values are true only for the text "true", in any case; "1" gives false.
            return Boolean.parseBoolean(arg.toString());
        }
        if (paramType == JSONObject.class) {
            if (arg instanceof JSONObject) {
                return arg;
            }
            // Text holding JSON is parsed; invalid text throws and the call answers 500.
            return new JSONObject(arg.toString());
        }
        if (paramType == JSONArray.class) {
            if (arg instanceof JSONArray) {
                return arg;
            }
            return new JSONArray(arg.toString());
        }
        // Other parameter types get the raw JSON value; a type that cannot accept it makes invoke
        // throw, which is answered as 500.
        return arg;
    }

    private static Number toNumber(Object arg) {
        if (arg instanceof Number) {
            return (Number) arg;
        }
        // Text that is not a number throws NumberFormatException, which handlePrompt turns into a
        // 500 answer.
        return Double.valueOf(arg.toString());
    }

    private static String errorText(Throwable e) {
        return e.getMessage() != null ? e.getMessage() : e.toString();
    }

    private static String answer(int code, Object result) {
        try {
            JSONObject json = new JSONObject();
            json.put("code", code);
            // JSONObject.NULL keeps the key, so a void or null result arrives as "result":null.
            json.put("result", result == null ? JSONObject.NULL : result);
            return json.toString();
        } catch (Exception e) {
            // Built by hand so that a rejected put, e.g. a NaN double result, still gives a
            // parseable 500 answer.
            return "{\"code\":500,\"result\":" + JSONObject.quote(errorText(e)) + "}";
        }
    }

    private String buildInjectUrl() {
        // method names, each once
        TreeSet<String> names = new TreeSet<String>();
        for (Method method : methods) {
            names.add(method.getName());
        }
        StringBuilder list = new StringBuilder();
        for (String name : names) {
            if (list.length() > 0) {
                list.append(",");
            }
            list.append(JSONObject.quote(name));
        }

        StringBuilder js = new StringBuilder();
        js.append("javascript:(function(){");
        String target = "window[" + JSONObject.quote(String.valueOf(injectedName)) + "]";
        // Makes a second injection do nothing, so callbacks already registered keep their indices.
        js.append("if(").append(target).append("&&").append(target).append(".callbacks){return;}");
        js.append("var b={callbacks:{},callbackIndex:0};");
        js.append("var call=function(method,argv){");
        js.append("var types=[],args=[];");
        js.append("for(var i=0;i<argv.length;i++){");
        js.append("var a=argv[i],t=typeof a;");
        js.append("if(a===null||t==='undefined'){types.push('null');args.push(null);}");
        // The function stays in the page; only its numeric id crosses to Java and comes back
        // through callback(id, ...), and nothing removes it from callbacks.
        js.append("else if(t==='function'){var id=b.callbackIndex++;b.callbacks[id]=a;types.push('function');args.push(id);}");
        js.append("else if(t==='number'||t==='boolean'||t==='string'){types.push(t);args.push(a);}");
        // Objects and arrays travel inside the JSON and reach Java as JSONObject or JSONArray.
        js.append("else{types.push('object');args.push(a);}");
        js.append("}");
        js.append("var answer=prompt(JSON.stringify({method:method,types:types,args:args}));");
        // An empty or cancelled prompt gives null in JS instead of a JSON.parse error.
        js.append("if(!answer){return null;}");
        // Only result is returned, so a 500 answer shows up in JS as its error text, not as a
        // thrown error.
        js.append("return JSON.parse(answer).result;");
        js.append("};");
        js.append("var names=[").append(list).append("];");
        js.append("for(var j=0;j<names.length;j++){");
        // The inner function binds m per name, so each wrapper sends its own method name.
        js.append("(function(m){b[m]=function(){return call(m,arguments);};})(names[j]);");
        js.append("}");
        js.append("b.callback=function(index){");
        js.append("var fn=b.callbacks[index];");
        // An unknown index is ignored.
        js.append("if(typeof fn!=='function'){return;}");
        js.append("var args=Array.prototype.slice.call(arguments,1);");
        js.append("return fn.apply(null,args);");
        js.append("};");
        // Assigned last, so the guard above sees the bridge only once it is complete.
        js.append(target).append("=b;");
        js.append("})()");
        return js.toString();
    }
}
