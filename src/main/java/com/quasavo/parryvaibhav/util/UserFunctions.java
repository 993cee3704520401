/*
 * Static helpers that each turn caller values, and sometimes the device's build details, into one
 * request body, send it through the shared HitUrl instance to an endpoint address held in Props,
 * and return the response text unparsed. Most methods build a URL-encoded form string of key=value
 * pairs joined by "&". The sendInvoice overloads build a JSON object instead, and getPoints sends
 * no body. The methods share no state apart from the logger and can be called in any order.
 * Encoding failures are caught and logged rather than thrown, so a request still goes out with
 * whatever part of the body was built.
 */
package com.quasavo.parryvaibhav.util;

import android.os.Build;

import com.quasavo.parryvaibhav.log.LogConfig;

import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.log4j.Logger;
import org.json.JSONObject;

public class UserFunctions {

    /**
     * One logger shared by every method; request bodies and responses are written to it at debug
     * level, except where a method logs less.
     */
    private static final Logger log = LogConfig.getLogger(UserFunctions.class);

    /**
     * Posts deviceid, mobileno, deviceinfo and RegDetails, in that order, to Props.registerURL. If
     * an argument is null, URLEncoder.encode throws before its pair is appended, so the body stops
     * after the preceding "&". For example, a null regdetails gives a body ending in
     * "deviceinfo=...&".
     */
    public static String signIn(String mobileno, String deviceId, String regdetails) {
        String json = "";
        log.debug("Calling signIn Method..");

        String mydeviceinfo = "";
        // Each line starts with a newline, which URLEncoder later turns into %0A, and spaces
        // become "+", so the server receives one multi-line text field.
        mydeviceinfo += "\n OS API Level: " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")";
        mydeviceinfo += "\n Device: " + Build.DEVICE + " (" + Build.MANUFACTURER + ")";
        mydeviceinfo += "\n Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
        // Building Parameters
        StringBuilder parambuilder = new StringBuilder();
        // One try covers every append, so the first failing field also drops every field after it.
        try {
            parambuilder.append("deviceid=" + URLEncoder.encode(deviceId, "UTF-8"));
            parambuilder.append("&");
            parambuilder.append("mobileno=" + URLEncoder.encode(mobileno, "UTF-8"));
            parambuilder.append("&");
            parambuilder.append("deviceinfo=" + URLEncoder.encode(mydeviceinfo, "UTF-8"));
            parambuilder.append("&");
            parambuilder.append("RegDetails=" + URLEncoder.encode(regdetails, "UTF-8"));
        } catch (Exception e) {
            log.debug("Exception:" + e.getMessage());
        }
        // The full body, including the mobile number and device details, is logged before sending.
        String params = parambuilder.toString();
        log.debug("Parameters:" + params);
        // getting JSON string from URL
        json = HitUrl.getInstance().getStringFromUrl(Props.registerURL, params);

        log.debug("signIn json:" + json);
        return json;

    }
    /**
     * Sends no form body: the uid is appended to Props.getPointsURL as-is, without encoding, and
     * fetched through getXMLFromUrl. For example, uid "42" requests getPointsURL + "42", and a
     * null uid becomes the text "null".
     */
    public static String getPoints(String uid) {
        String json = "";
        log.debug("Calling getPoints Method..");

        StringBuilder parambuilder = new StringBuilder();
        String params =parambuilder.toString();
        String url =Props.getPointsURL+uid;
        params ="";
        // params was reset to "" just above, so this always logs an empty value.
        log.debug("Parameters:" + params);
        json = HitUrl.getInstance().getXMLFromUrl(url);

        log.debug("reward Points json:" + json);
        return json;

    }

    /**
     * Builds the same device description as signIn, adding the app version first and an update
     * timestamp last. It sends updflag in place of RegDetails and goes to Props.loginURL rather
     * than the register endpoint.
     */
    public static String activate(String mobileno, String deviceId, String appVersion, String updFlag) {
        String json = "";
        log.debug("Calling activate Method..");

        String mydeviceinfo = "";
        mydeviceinfo += "\n App Version: " + appVersion;
        mydeviceinfo += "\n OS API Level: " + Build.VERSION.RELEASE + "(" + Build.VERSION.SDK_INT + ")";
        mydeviceinfo += "\n Device: " + Build.DEVICE + " (" + Build.MANUFACTURER + ")";
        mydeviceinfo += "\n Model: " + Build.MODEL + " (" + Build.PRODUCT + ")";
        try {
            // The pattern yields day-month-year, then 24-hour hours, minutes and seconds,
            // separated by dots, in the device's default time zone. If formatting fails, the
            // exception is ignored and deviceinfo is sent without this line.
            mydeviceinfo += "\n Updated on: " + new SimpleDateFormat("dd-MM-yyyy.HH.mm.ss").format(new Date());
        } catch (Exception e) {

        }

        // Building Parameters
        StringBuilder parambuilder = new StringBuilder();
        try {
            parambuilder.append("deviceid=" + URLEncoder.encode(deviceId, "UTF-8"));
            parambuilder.append("&");
            parambuilder.append("mobileno=" + URLEncoder.encode(mobileno, "UTF-8"));
            parambuilder.append("&");
            parambuilder.append("deviceinfo=" + URLEncoder.encode(mydeviceinfo, "UTF-8"));
            parambuilder.append("&");
            parambuilder.append("updflag=" + URLEncoder.encode(updFlag, "UTF-8"));
        } catch (Exception e) {
            log.debug("Exception:" + e.getMessage());
        }
        String params = parambuilder.toString();
        log.debug("Parameters:" + params);
        // getting JSON string from URL
        json = HitUrl.getInstance().getStringFromUrl(Props.loginURL, params);

        // The log label says signIn even though this is the activate response.
        log.debug("signIn json:" + json);
        return json;

    }

    /**
     * Posts sno, size, link, deviceid and mobileno, in that order, to Props.ackDownloadURL. The
     * link is form-encoded like the other values, so characters such as ":" and "/" arrive as %3A
     * and %2F and must be decoded by the receiver.
     */
    public static String ackDownload(String sno, String size, String link, String mobileno, String deviceId) {
        String json = "";
        log.debug("Calling ackDownload Method..");

        // Building Parameters
        StringBuilder parambuilder = new StringBuilder();
        try {
            parambuilder.append("sno=" + URLEncoder.encode(sno, "UTF-8"));
            parambuilder.append("&");
            parambuilder.append("size=" + URLEncoder.encode(size, "UTF-8"));
            parambuilder.append("&");
            parambuilder.append("link=" + URLEncoder.encode(link, "UTF-8"));
            parambuilder.append("&");
            parambuilder.append("deviceid=" + URLEncoder.encode(deviceId, "UTF-8"));
            parambuilder.append("&");
            parambuilder.append("mobileno=" + URLEncoder.encode(mobileno, "UTF-8"));
        } catch (Exception e) {
            log.debug("Exception:" + e.getMessage());
        }
        String params = parambuilder.toString();
        log.debug("Parameters:" + params);
        // getting JSON string from URL
        json = HitUrl.getInstance().getStringFromUrl(Props.ackDownloadURL, params);

        log.debug("signIn json:" + json);
        return json;

    }

    /**
     * Wraps the whole answers string, whatever format the caller used, in the single form field
     * answerDetails and posts it to Props.addans. A null answers value leaves the body empty.
     */
    public static String addans(String answers) {
        String json = "";
        // The log label names ackDownload although this is the answers upload.
        log.debug("Calling ackDownload Method..");

        // Building Parameters
        StringBuilder parambuilder = new StringBuilder();
        try {
            parambuilder.append("answerDetails=" + URLEncoder.encode(answers, "UTF-8"));
        } catch (Exception e) {
            log.debug("Exception:" + e.getMessage());
        }
        String params = parambuilder.toString();
        log.debug("Parameters add ans:" + params);
        // getting JSON string from URL
        json = HitUrl.getInstance().getStringFromUrl(Props.addans, params);

        log.debug("signIn json:" + json);
        return json;

    }

    /**
     * Posts only mobileno to Props.getPdetails. A null number makes the encode call throw, so an
     * empty body is sent.
     */
    public static String getPdetails(String mobileno) {
        String json = "";
        log.debug("Calling resendOTP Method..");

        // Building Parameters
        StringBuilder parambuilder = new StringBuilder();
        try {
            parambuilder.append("mobileno=" + URLEncoder.encode(mobileno, "UTF-8"));
        } catch (Exception e) {
            log.debug("Exception:" + e.getMessage());
        }
        String params = parambuilder.toString();
        log.debug("Parameters:" + params);
        // getting JSON string from URL
        json = HitUrl.getInstance().getStringFromUrl(Props.getPdetails, params);

        log.debug("signIn json:" + json);
        return json;

    }

    /**
     * Posts mobileno and otp to Props.resendURL. Unlike the other form builders, it logs a
     * hand-built line rather than the encoded body.
     */
    public static String resendOTP(String mobileno, String otp) {
        String json = "";
        log.debug("Calling resendOTP Method..");

        // Building Parameters
        StringBuilder parambuilder = new StringBuilder();
        try {
            parambuilder.append("mobileno=" + URLEncoder.encode(mobileno, "UTF-8"));
            parambuilder.append("&");
            parambuilder.append("otp=" + URLEncoder.encode(otp, "UTF-8"));
        } catch (Exception e) {
            log.debug("Exception:" + e.getMessage());
        }
        String params = parambuilder.toString();
        // the OTP is kept out of the log
        log.debug("Parameters: mobileno=" + mobileno);
        // getting JSON string from URL
        json = HitUrl.getInstance().getStringFromUrl(Props.resendURL, params);

        log.debug("signIn json:" + json);
        return json;

    }

    /**
     * Sends the invoice fields as a JSON object to Props.uploadURL instead of as a form. Several
     * keys differ from the parameter names: invoiceNo becomes invno, total becomes invamt and
     * parryAmount becomes parryamt. With org.json, a null value removes its key, so a null
     * argument leaves that key out of the object.
     */
    public static String sendInvoice(String uid, String dealer, String city,
                                     String mobilenum, String invoiceNo, String invoiceDate, String total, String parryAmount, String deviceId,
                                     String custname, String custmobile) {
        String json = "";

        JSONObject paramsJson = new JSONObject();
        // Exceptions here are swallowed silently, so any keys already put are still sent.
        try {
            paramsJson.put("uid", uid);
            paramsJson.put("dealer", dealer);
            paramsJson.put("city", city);
            paramsJson.put("mobileno", mobilenum);
            paramsJson.put("invno", invoiceNo);
            paramsJson.put("invamt", total);
            paramsJson.put("invdate", invoiceDate);
            paramsJson.put("parryamt", parryAmount);
            paramsJson.put("deviceid", deviceId);
            paramsJson.put("custname", custname);
            paramsJson.put("custmobile", custmobile);
        } catch (Exception e) {

        }
        // getting JSON string from URL
        json = HitUrl.getInstance().getStringFromUrl(Props.uploadURL, paramsJson.toString());

        log.debug("sendInvoice json:" + json);
        return json;

    }

    /**
     * Same JSON fields as the first overload. imgPath is not put into the JSON; it is passed
     * separately to the three-argument getStringFromUrl alongside the body. This overload also
     * logs the JSON before sending.
     */
    public static String sendInvoice(String uid, String dealer, String city,
                                     String mobilenum, String invoiceNo, String invoiceDate, String total, String parryAmount, String deviceId,
                                     String imgPath, String custname, String custmobile) {
        String json = "";

        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("uid", uid);
            paramsJson.put("dealer", dealer);
            paramsJson.put("city", city);
            paramsJson.put("mobileno", mobilenum);
            paramsJson.put("invno", invoiceNo);
            paramsJson.put("invamt", total);
            paramsJson.put("invdate", invoiceDate);
            paramsJson.put("parryamt", parryAmount);
            paramsJson.put("deviceid", deviceId);
            paramsJson.put("custname", custname);
            paramsJson.put("custmobile", custmobile);
        } catch (Exception e) {

        }
        log.debug("sendInvoice params:" + paramsJson.toString());
        // getting JSON string from URL
        json = HitUrl.getInstance().getStringFromUrl(Props.uploadURL, paramsJson.toString(), imgPath);

        log.debug("sendInvoice json:" + json);
        return json;

    }

    /**
     * Same JSON fields, with the image given as a byte array rather than a path. The array is
     * handed to getStringFromUrl next to the JSON body.
     */
    public static String sendInvoice(String uid, String dealer, String city, String mobilenum, String invoiceNo, String invoiceDate,
                                     String total, String parryAmount, String deviceId, byte[] imgBytes, String custname, String custmobile) {
        String json = "";

        JSONObject paramsJson = new JSONObject();
        try {
            paramsJson.put("uid", uid);
            paramsJson.put("dealer", dealer);
            paramsJson.put("city", city);
            paramsJson.put("mobileno", mobilenum);
            paramsJson.put("invno", invoiceNo);
            paramsJson.put("invamt", total);
            paramsJson.put("invdate", invoiceDate);
            paramsJson.put("parryamt", parryAmount);
            paramsJson.put("deviceid", deviceId);
            paramsJson.put("custname", custname);
            paramsJson.put("custmobile", custmobile);
        } catch (Exception e) {

        }
        // getting JSON string from URL
        json = HitUrl.getInstance().getStringFromUrl(Props.uploadURL, paramsJson.toString(), imgBytes);

        log.debug("sendInvoice json:" + json);
        return json;

    }

    /**
     * Posts appid and mobileno to Props.CheckVer and logs under a "Help" label. A null appid
     * leaves the body empty, and a null mob leaves it ending in "&".
     */
    public static String checkver(String appid, String mob) {
        String json = "";
        log.debug("Calling Help Method..");

        StringBuilder parambuilder = new StringBuilder();
        try {
            parambuilder.append("appid=" + URLEncoder.encode(appid, "UTF-8"));
            parambuilder.append("&");
            parambuilder.append("mobileno=" + URLEncoder.encode(mob, "UTF-8"));
        } catch (Exception e) {
            log.debug("Exception:" + e.getMessage());
        }
        String params = parambuilder.toString();
        log.debug("Parameters:" + params);
        // getting JSON string from URL
        json = HitUrl.getInstance().getStringFromUrl(Props.CheckVer, params);

        log.debug("Help json:" + json);
        return json;

    }

    /**
     * Builds the invoice key as uid, customer mobile and invoice number joined by "_", for example
     * "17", "555", "INV9" giving "17_555_INV9". It posts uid and this key to Props.checkURL.
     * String concatenation turns a null part into the text "null" inside invid, but a null uid
     * makes the first encode throw, so the body is empty.
     */
    public static String checkDupInvoice(String uid, String cusmno,
                                         String invoiceNo) {
        String invid = "";
        StringBuilder parambuilder = new StringBuilder();
        String custmob = cusmno;
        invid = uid + "_" + custmob + "_" + invoiceNo;

        try {
            parambuilder.append("uid=" + URLEncoder.encode(uid, "UTF-8"));
            parambuilder.append("&");
            parambuilder.append("invid=" + URLEncoder.encode(invid, "UTF-8"));
        } catch (Exception e) {
            log.debug("Exception:" + e.getMessage());
        }
        String params = parambuilder.toString();
        log.debug("Invoice check params:" + params);
        // getting JSON string from URL

        String result = HitUrl.getInstance().getStringFromUrl(Props.checkURL, params);
        log.debug("Duplicate Invoice check:" + result);
        return result;
    }

    /**
     * Only uid is written into the body; the dealer argument is not sent. A null uid produces an
     * empty body posted to Props.invoiceURL.
     */
    public static String getInvoices(String dealer, String uid) {

        StringBuilder parambuilder = new StringBuilder();
        try {
            parambuilder.append("uid=" + URLEncoder.encode(uid, "UTF-8"));
        } catch (Exception e) {
            log.debug("Exception:" + e.getMessage());
        }
        String params = parambuilder.toString();
        log.debug("params getinvoice:" + params);
        String result = HitUrl.getInstance().getStringFromUrl(Props.invoiceURL, params);
        log.debug("sendInvoice json:" + result);
        return result;
    }
    /**
     * Posts uid and the caller's type as the flag field to Props.geteditprofile, the same endpoint
     * updateEditprofile uses with flag "U".
     */
    public static String Editprofileget(String uid, String type) {

        StringBuilder parambuilder = new StringBuilder();
        try {
            parambuilder.append("uid=" + URLEncoder.encode(uid, "UTF-8"));
            parambuilder .append("&");
            parambuilder.append("flag=" + URLEncoder.encode(type, "UTF-8"));
        } catch (Exception e) {
            log.debug("Exception:" + e.getMessage());
        }
        String params = parambuilder.toString();
        log.debug("Editprofileget params:" + params);
        String result = HitUrl.getInstance().getStringFromUrl(Props.geteditprofile, params);
        log.debug("Editprofileget json:" + result);
        return result;
    }

    /**
     * Sends the caller's data as rdata with the fixed flag "U" to Props.geteditprofile. A null
     * data throws at data.toString() before anything is appended, and the exception is printed as
     * a stack trace rather than logged, so an empty body is sent.
     */
    public static String updateEditprofile(String data) {
        StringBuilder parambuilder = new StringBuilder();

        try {
            parambuilder.append("rdata=" + URLEncoder.encode(data.toString(), "UTF-8"));
            parambuilder.append("&");
            parambuilder.append("flag=" + URLEncoder.encode("U", "UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();

        }
        log.debug("updateEditprofile params:" + parambuilder);
        String params = parambuilder.toString();
        String result = HitUrl.getInstance().getStringFromUrl(Props.geteditprofile, params);
        log.debug("updateEditprofile json:" + result);
        return result;
    }
    /**
     * Asks Props.resourceURL for category "TC" with type "V". getPriceList, getRurl, getOffersList
     * and getCatalogueList use the same endpoint and differ mainly in the category value.
     */
    public static String getTermsconditions(String mobile) {

        StringBuilder parambuilder = new StringBuilder();
        String type="V";
        try {
            parambuilder.append("mobileno=" + URLEncoder.encode(mobile, "UTF-8"));
            parambuilder.append("&");
            parambuilder.append("category=" + URLEncoder.encode("TC", "UTF-8"));
            parambuilder.append("&");
            parambuilder.append("type=" + URLEncoder.encode(type, "UTF-8"));
        } catch (Exception e) {
            log.debug("Exception:" + e.getMessage());
        }
        String params = parambuilder.toString();
        log.debug("params json:" + params);
        String result = HitUrl.getInstance().getStringFromUrl(Props.resourceURL, params);
        log.debug("getTermsconditions json:" + result);
        return result;
    }
    /**
     * Category comes from Props.MRP; only mobileno and category are sent, with no type field.
     */
    public static String getPriceList(String mobile) {

        StringBuilder parambuilder = new StringBuilder();
        try {
            parambuilder.append("mobileno=" + URLEncoder.encode(mobile, "UTF-8"));
            parambuilder.append("&");
            parambuilder.append("category=" + URLEncoder.encode(Props.MRP, "UTF-8"));
        } catch (Exception e) {
            log.debug("Exception:" + e.getMessage());
        }
        String params = parambuilder.toString();
        String result = HitUrl.getInstance().getStringFromUrl(Props.resourceURL, params);
        log.debug("sendInvoice json:" + result);
        return result;
    }
    /**
     * Category is the literal "redeem" rather than a Props constant.
     */
    public static String getRurl(String mobile) {

        StringBuilder parambuilder = new StringBuilder();
        try {
            parambuilder.append("mobileno=" + URLEncoder.encode(mobile, "UTF-8"));
            parambuilder.append("&");
            parambuilder.append("category=" + URLEncoder.encode("redeem", "UTF-8"));

        } catch (Exception e) {
            log.debug("Exception:" + e.getMessage());
        }
        String params = parambuilder.toString();
        String result = HitUrl.getInstance().getStringFromUrl(Props.resourceURL, params);
        log.debug("sendInvoice json:" + result);
        return result;
    }

    /**
     * Category comes from Props.OFFER and otherwise matches getPriceList.
     */
    public static String getOffersList(String mobile) {

        StringBuilder parambuilder = new StringBuilder();
        try {
            parambuilder.append("mobileno=" + URLEncoder.encode(mobile, "UTF-8"));
            parambuilder.append("&");
            parambuilder.append("category=" + URLEncoder.encode(Props.OFFER, "UTF-8"));
        } catch (Exception e) {
            log.debug("Exception:" + e.getMessage());
        }
        String params = parambuilder.toString();
        String result = HitUrl.getInstance().getStringFromUrl(Props.resourceURL, params);
        log.debug("sendInvoice json:" + result);
        return result;
    }

    /**
     * Posts only uid to Props.getques and returns the response text as received.
     */
    public static String getQuestions(String uid) {

        StringBuilder parambuilder = new StringBuilder();
        try {
            parambuilder.append("uid=" + URLEncoder.encode(uid, "UTF-8"));
        } catch (Exception e) {
            log.debug("Exception:" + e.getMessage());
        }
        String params = parambuilder.toString();
        log.debug("params getQuestions:" + params);
        String result = HitUrl.getInstance().getStringFromUrl(Props.getques, params);
        log.debug("getQues json:" + result);
        return result;
    }
    /**
     * Category comes from Props.CATALOG. Like the other resource lookups, it logs the response
     * under the sendInvoice label.
     */
    public static String getCatalogueList(String mobile) {

        StringBuilder parambuilder = new StringBuilder();
        try {
            parambuilder.append("mobileno=" + URLEncoder.encode(mobile, "UTF-8"));
            parambuilder.append("&");
            parambuilder.append("category=" + URLEncoder.encode(Props.CATALOG, "UTF-8"));
        } catch (Exception e) {
            log.debug("Exception:" + e.getMessage());
        }
        String params = parambuilder.toString();
        String result = HitUrl.getInstance().getStringFromUrl(Props.resourceURL, params);
        log.debug("sendInvoice json:" + result);
        return result;
    }

}
