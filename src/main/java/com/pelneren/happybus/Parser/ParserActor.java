/*
 * Turns one JSON reply, held in the json field inherited from BaseResParser, into a list of typed
 * response beans stored in result.mListData. paserResults decides between three reply shapes: a
 * bus query wrapped under jsonr.data, a flat device status object with no "results" key, and a
 * "results" array whose entries each name a method. For each object it picks, paserResults first
 * assigns josnObjTemp and then calls one private parse method, which reads that shared field
 * rather than taking a parameter. Every parse method catches its own exceptions and returns a bean
 * that may be only partly filled.
 */
package com.pelneren.happybus.Parser;

import com.pelneren.happybus.data.ResponseBean.ResponseAccountBean;
import com.pelneren.happybus.data.ResponseBean.ResponseBaseBean;
import com.pelneren.happybus.data.ResponseBean.ResponseChangePasswordBean;
import com.pelneren.happybus.data.ResponseBean.ResponseDeviceBean;
import com.pelneren.happybus.data.ResponseBean.ResponseForgetPasswordBean;
import com.pelneren.happybus.data.ResponseBean.ResponseGetDifiIdBean;
import com.pelneren.happybus.data.ResponseBean.ResponseGetFlowBean;
import com.pelneren.happybus.data.ResponseBean.ResponseGetInternetStateBean;
import com.pelneren.happybus.data.ResponseBean.ResponseGetTokenBean;
import com.pelneren.happybus.data.ResponseBean.ResponseGetVCodeBean;
import com.pelneren.happybus.data.ResponseBean.ResponseInetRequestBean;
import com.pelneren.happybus.data.ResponseBean.ResponseInetStateBean;
import com.pelneren.happybus.data.ResponseBean.ResponseLoginBean;
import com.pelneren.happybus.data.ResponseBean.ResponseLogoutBean;
import com.pelneren.happybus.data.ResponseBean.ResponseRegisterBean;
import com.pelneren.happybus.data.ResponseBean.ResponseResetPasswordBean;
import com.pelneren.happybus.data.ResponseBean.ResponseShareCourceBean;
import com.pelneren.happybus.data.ResponseBean.ResponseStartConnectOrBanBean;
import com.pelneren.happybus.data.ResponseBean.ResponseTaskAcceptBean;
import com.pelneren.happybus.data.ResponseBean.ResponseTaskAcceptedBean;
import com.pelneren.happybus.data.ResponseBean.ResponseTaskBean;
import com.pelneren.happybus.data.ResponseBean.ResponseTaskSubmitBean;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseBuStopInfoBean;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseBusLineInfoBean;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseBusLineMapAndBusBean;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseBusResultLinesBean;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseBusResultStopsBean;
import com.pelneren.happybus.data.ResponseBean.bus.ResponseRunningBusInfoBean;
import com.pelneren.trace.Logger;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ParserActor extends BaseResParser {

    /**
     * The JSON object being parsed right now. paserResults assigns it before each call to a parse
     * method, and every parse method reads it. A parse method called without that assignment would
     * read whichever object was assigned last.
     */
    private JSONObject josnObjTemp;
    List<ResponseBaseBean> mListParserBean;

    /**
     * Builds a fresh list and fills it from one of three branches, chosen by top-level keys. For
     * example, {"results":[{"method":"login"},{"method":"account"}]} yields [ResponseLoginBean,
     * ResponseAccountBean], in the same order as the array.
     */
    @Override
    public void paserResults() {
        // With no JSON loaded, the method returns without assigning result.mListData, so the
        // result keeps whatever list it held before.
        if (json == null) {
            Logger.logI("ParserActor", "", "enter parserResults json is null");
            return;
        }

        Logger.logI("ParserActor", "", "enter parserResults" + json);
        // The list is left raw because one reply can produce beans of different types. Every
        // branch that assigns result.mListData assigns this list.
        List list = new ArrayList();
        if (json.has("jsonr")) {
            try {
                // getJSONObject throws JSONException when "jsonr" or "data" is missing or is not
                // an object. The catch then leaves the list empty, and finally still stores it.
                josnObjTemp = json.getJSONObject("jsonr").getJSONObject("data");
                // The order of these tests matters. nearbylist wins over every other key. A data
                // object holding linelist, bus and map must be tested before the plain bus-and-map
                // test, because that test would match it too. So {"linelist":[],"bus":[],"map":[]}
                // goes to parseBusLineSearch, while {"bus":[],"map":[]} goes to
                // parseBusLineMapAndRunBus.
                if (josnObjTemp != null && josnObjTemp.has("nearbylist")) {
                    list.add(parseBusNearByLine());
                } else if (josnObjTemp != null && josnObjTemp.has("linelist")
                        && josnObjTemp.has("bus") && josnObjTemp.has("map")) {
                    list.add(parseBusLineSearch());
                } else if (josnObjTemp != null && josnObjTemp.has("bus")
                        && josnObjTemp.has("map")) {
                    list.add(parseBusLineMapAndRunBus());
                }
                else if (josnObjTemp != null && josnObjTemp.has("stoplist")) {
                    list.add(parseStopSearch());
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                Logger.logI("BaseResParser", "", "enter parserActor finally");
                // Runs both on success and after a JSONException, so this branch always stores a
                // list holding zero or one bean.
                result.mListData = list;
            }
        }else if (!json.has("results")) {
            // These replies have no wrapper, so the parse methods read the top-level object
            // directly.
            josnObjTemp = json;
            if (josnObjTemp.has("difi-id")) {
                list.add(parseGetDifiId());
            }else if (josnObjTemp.has("G4signal")) {
                list.add(parseGetInternetStage());
            }else if (josnObjTemp.has("time")) {
                list.add(parseGetFlow());
            }else if (josnObjTemp.has("state")) {
                list.add(parseStartConnectOrBan());
            }
            // No exception reaches this point, since the four parsers called above catch their
            // own. If no key matched, an empty list is stored.
            result.mListData = list;
        }
        else {
            try {
                // "results" must be an array. Entries are parsed one at a time and appended in
                // order. An entry without "method", or with a method name not listed below, adds
                // nothing, so later beans move up one position.
                JSONArray jsonArray = json.getJSONArray("results");
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Reassigned for every entry, so the parse method called next sees this entry
                    // and not the previous one.
                    josnObjTemp = jsonArray.getJSONObject(i);
                    if (josnObjTemp != null && josnObjTemp.has("method")) {
                        String strMethodName = josnObjTemp.getString("method");
                        if ("get_vcode".equals(strMethodName)) {
                            list.add(parseGetVCode());
                        } else if ("register"
                                .equals(strMethodName)) {
                            list.add(parseRegister());
                        } else if ("reset_password"
                                .equals(strMethodName)) {
                            list.add(parseResetPassword());
                        } else if ("forget_password"
                                .equals(strMethodName)) {
                            list.add(parseForgetPassword());
                        } else if ("change_password"
                                .equals(strMethodName)) {
                            list.add(parseChangePassword());
                        } else if ("get_token"
                                .equals(strMethodName)) {
                            list.add(parseGetToken());
                        } else if ("login"
                                .equals(strMethodName)) {
                            list.add(parseLogin());
                        } else if ("logout"
                                .equals(strMethodName)) {
                            list.add(parseLogout());
                        } else if ("device"
                                .equals(strMethodName)) {
                            list.add(parseDevice());
                        } else if ("account"
                                .equals(strMethodName)) {
                            list.add(parseAccount());
                        } else if ("inet_state"
                                .equals(strMethodName)) {
                            list.add(parseInetState());
                        } else if ("inet_request"
                                .equals(strMethodName)) {
                            list.add(parseInetRequest());
                        } else if ("task_accepted"
                                .equals(strMethodName)) {
                            list.add(parseTaskAccepted());
                        } else if ("task_accept"
                                .equals(strMethodName)) {
                            list.add(parseTaskAccept());
                        } else if ("task_submit"
                                .equals(strMethodName)) {
                            list.add(parseTaskSubmit());
                        } else if ("share_courser"
                                .equals(strMethodName)) {
                            list.add(parseShareCourser());
                        }
                    }
                }
                // Reached only if the whole loop finishes. If getJSONArray or getJSONObject(i)
                // throws, the catch below skips this line, leaves result.mListData unassigned, and
                // drops any beans already parsed.
                result.mListData = list;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Hands the stream to BaseResParser, from which this class inherits the json and result fields
     * it reads.
     */
    public ParserActor(InputStream inStream) {
        super(inStream);
    }

    /**
     * Copies the queue, modified time and version from the shared result onto a bean, so every
     * bean from one "results" reply carries the same envelope values. Only the method-based
     * parsers call this. The device status parsers and bus parsers leave these fields at the bean
     * defaults.
     */
    private void initPublicValue(ResponseBaseBean paserBean) {
        paserBean.mListQueue = result.mListQueue;
        paserBean.mStrModifiedTime = result.mStrModifiedTime;
        paserBean.mIVersion = result.mIVersion;
    }

    // method:get_vcode
    private ResponseGetVCodeBean parseGetVCode() {
        // Every method-based parser follows the same pattern: set the method name, copy the
        // envelope, then read optional error, message and result. A key that is absent leaves the
        // bean default in place. A value of the wrong type throws inside the try, which stops
        // filling at that field and returns the partly filled bean rather than throwing.
        ResponseGetVCodeBean paserBean = new ResponseGetVCodeBean();
        paserBean.mStrMethodName = "get_vcode";
        initPublicValue(paserBean);
        try {
            // The has() check makes "error" optional. A value that is not numeric makes getInt
            // throw, which also skips message and result.
            if (josnObjTemp.has("error")) {
                paserBean.mIErrorCode = josnObjTemp.getInt("error");
            }

            if (josnObjTemp.has("message")) {
                paserBean.mStrMessage = josnObjTemp.getString("message");
            }

            // In this reply "result" must be an object, but vcode, expire and interval are each
            // optional inside it.
            if (josnObjTemp.has("result")) {
                JSONObject jsonObj = josnObjTemp.getJSONObject("result");
                if (jsonObj.has("vcode")) {
                    paserBean.mStrVcode = jsonObj.getString("vcode");
                }

                if (jsonObj.has("expire")) {
                    paserBean.mIExpire = jsonObj.getInt("expire");
                }

                if (jsonObj.has("interval")) {
                    paserBean.mIInterval = jsonObj.getInt("interval");
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paserBean;

    }

    // method:register
    private ResponseRegisterBean parseRegister() {
        ResponseRegisterBean paserBean = new ResponseRegisterBean();
        // Reads only error and message; any "result" in the entry is ignored.
        paserBean.mStrMethodName = "register";
        initPublicValue(paserBean);
        try {
            if (josnObjTemp.has("error")) {
                paserBean.mIErrorCode = josnObjTemp.getInt("error");
            }

            if (josnObjTemp.has("message")) {
                paserBean.mStrMessage = josnObjTemp.getString("message");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paserBean;

    }

    // method:reset_password
    private ResponseResetPasswordBean parseResetPassword() {
        ResponseResetPasswordBean paserBean = new ResponseResetPasswordBean();
        paserBean.mStrMethodName = "reset_password";
        initPublicValue(paserBean);
        try {
            // Reads only the error code; "message" and "result" are ignored for this method.
            if (josnObjTemp.has("error")) {
                paserBean.mIErrorCode = josnObjTemp.getInt("error");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paserBean;

    }

    // method:forget_password
    private ResponseForgetPasswordBean parseForgetPassword() {
        ResponseForgetPasswordBean paserBean = new ResponseForgetPasswordBean();
        paserBean.mStrMethodName = "forget_password";
        initPublicValue(paserBean);
        try {
            if (josnObjTemp.has("error")) {
                paserBean.mIErrorCode = josnObjTemp.getInt("error");
            }

            if (josnObjTemp.has("message")) {
                paserBean.mStrMessage = josnObjTemp.getString("message");
            }

            // Here "result" is read as a string, whereas get_vcode expects an object under the
            // same key.
            if (josnObjTemp.has("result")) {
                paserBean.mStrResult = josnObjTemp.getString("result");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paserBean;

    }

    // method:change_password
    private ResponseChangePasswordBean parseChangePassword() {
        ResponseChangePasswordBean paserBean = new ResponseChangePasswordBean();
        paserBean.mStrMethodName = "change_password";
        initPublicValue(paserBean);
        try {
            if (josnObjTemp.has("error")) {
                paserBean.mIErrorCode = josnObjTemp.getInt("error");
            }

            if (josnObjTemp.has("message")) {
                paserBean.mStrMessage = josnObjTemp.getString("message");
            }

            if (josnObjTemp.has("result")) {
                paserBean.mStrResult = josnObjTemp.getString("result");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paserBean;

    }

    // method:get_token
    private ResponseGetTokenBean parseGetToken() {
        ResponseGetTokenBean paserBean = new ResponseGetTokenBean();
        paserBean.mStrMethodName = "get_token";
        initPublicValue(paserBean);
        try {
            if (josnObjTemp.has("error")) {
                paserBean.mIErrorCode = josnObjTemp.getInt("error");
            }

            if (josnObjTemp.has("message")) {
                paserBean.mStrMessage = josnObjTemp.getString("message");
            }

            // Once "result" exists, token and expire are both required. A missing token throws
            // before either field is set. A missing expire leaves the token set but the expire
            // unset. Expire is stored as a string here, while get_vcode stores its expire as an
            // int.
            if (josnObjTemp.has("result")) {
                JSONObject jsonObj = josnObjTemp.getJSONObject("result");
                paserBean.mStrToken = jsonObj.getString("token");
                paserBean.mStrExpire = jsonObj.getString("expire");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paserBean;

    }

    // method:login
    private ResponseLoginBean parseLogin() {
        ResponseLoginBean paserBean = new ResponseLoginBean();
        paserBean.mStrMethodName = "login";
        initPublicValue(paserBean);
        try {
            if (josnObjTemp.has("error")) {
                paserBean.mIErrorCode = josnObjTemp.getInt("error");
            }

            if (josnObjTemp.has("message")) {
                paserBean.mStrMessage = josnObjTemp.getString("message");
            }

            // Like logout and device, login keeps "result" as a plain string.
            if (josnObjTemp.has("result")) {
                paserBean.mStrResult = josnObjTemp.getString("result");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paserBean;

    }

    // method:logout
    private ResponseLogoutBean parseLogout() {
        ResponseLogoutBean paserBean = new ResponseLogoutBean();
        paserBean.mStrMethodName = "logout";
        initPublicValue(paserBean);
        try {
            if (josnObjTemp.has("error")) {
                paserBean.mIErrorCode = josnObjTemp.getInt("error");
            }

            if (josnObjTemp.has("message")) {
                paserBean.mStrMessage = josnObjTemp.getString("message");
            }

            if (josnObjTemp.has("result")) {
                paserBean.mStrResult = josnObjTemp.getString("result");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paserBean;

    }

    // method:device
    private ResponseDeviceBean parseDevice() {
        ResponseDeviceBean paserBean = new ResponseDeviceBean();
        paserBean.mStrMethodName = "device";
        initPublicValue(paserBean);
        try {
            if (josnObjTemp.has("error")) {
                paserBean.mIErrorCode = josnObjTemp.getInt("error");
            }

            if (josnObjTemp.has("message")) {
                paserBean.mStrMessage = josnObjTemp.getString("message");
            }

            if (josnObjTemp.has("result")) {
                paserBean.mStrResult = josnObjTemp.getString("result");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paserBean;

    }

    // method:account
    private ResponseAccountBean parseAccount() {
        ResponseAccountBean paserBean = new ResponseAccountBean();
        paserBean.mStrMethodName = "account";
        initPublicValue(paserBean);
        try {
            if (josnObjTemp.has("error")) {
                paserBean.mIErrorCode = josnObjTemp.getInt("error");
            }

            if (josnObjTemp.has("message")) {
                paserBean.mStrMessage = josnObjTemp.getString("message");
            }

            // In the result object, state is required, bounties is optional, and the nested inet
            // object and its four fields are required. Fields are read in order, and a failure
            // keeps the ones already read. For example, {"state":1,"inet":{"stopped":"x"}} sets
            // state and expire, then getInt("time") throws, so time, bandwidth and flow4G stay at
            // their defaults.
            if (josnObjTemp.has("result")) {
                JSONObject jsonObj = josnObjTemp.getJSONObject("result");
                paserBean.mIState = jsonObj.getInt("state");

                if (jsonObj.has("bounties")) {
                    paserBean.mBounty = jsonObj.getInt("bounties");
                }

                JSONObject jsonObject = jsonObj.getJSONObject("inet");

                // The inet object's "stopped" value is stored in the bean's expire field.
                paserBean.mStrExpire = jsonObject.getString("stopped");
                paserBean.mITime = jsonObject.getInt("time");
                paserBean.mIBandWidth = jsonObject.getInt("bandwidth");
                paserBean.mIFlow_4G = jsonObject.getInt("flow4G");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paserBean;

    }

    // method:inet_state
    private ResponseInetStateBean parseInetState() {
        ResponseInetStateBean paserBean = new ResponseInetStateBean();
        paserBean.mStrMethodName = "inet_state";
        initPublicValue(paserBean);
        try {
            if (josnObjTemp.has("error")) {
                paserBean.mIErrorCode = josnObjTemp.getInt("error");
            }

            if (josnObjTemp.has("message")) {
                paserBean.mStrMessage = josnObjTemp.getString("message");
            }

            if (josnObjTemp.has("result")) {
                // inet_state carries the same four keys as account's nested inet object, but
                // directly under "result".
                JSONObject jsonObject = josnObjTemp.getJSONObject("result");

                paserBean.mStrStopped = jsonObject.getString("stopped");
                paserBean.mITime = jsonObject.getInt("time");
                paserBean.mIBindWidth = jsonObject.getInt("bandwidth");
                paserBean.mIFlow_4G = jsonObject.getInt("flow4G");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paserBean;

    }

    // method:inet_request
    private ResponseInetRequestBean parseInetRequest() {
        ResponseInetRequestBean paserBean = new ResponseInetRequestBean();
        paserBean.mStrMethodName = "inet_request";
        initPublicValue(paserBean);
        try {
            if (josnObjTemp.has("error")) {
                paserBean.mIErrorCode = josnObjTemp.getInt("error");
            }

            if (josnObjTemp.has("message")) {
                paserBean.mStrMessage = josnObjTemp.getString("message");
            }

            if (josnObjTemp.has("result")) {
                JSONObject jsonObject = josnObjTemp.getJSONObject("result");

                // inet_request reads "iscn" where inet_state reads "stopped"; time, bandwidth and
                // flow4G are the same.
                paserBean.mStrIscn = jsonObject.getString("iscn");
                paserBean.mITime = jsonObject.getInt("time");

                paserBean.mIBindWidth = jsonObject.getInt("bandwidth");
                paserBean.mIFlow_4G = jsonObject.getInt("flow4G");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paserBean;

    }

    // method:task_accepted
    private ResponseTaskAcceptedBean parseTaskAccepted() {
        ResponseTaskAcceptedBean paserBean = new ResponseTaskAcceptedBean();
        paserBean.mStrMethodName = "task_accepted";
        initPublicValue(paserBean);
        try {
            if (josnObjTemp.has("error")) {
                paserBean.mIErrorCode = josnObjTemp.getInt("error");
            }

            if (josnObjTemp.has("message")) {
                paserBean.mStrMessage = josnObjTemp.getString("message");
            }

            if (josnObjTemp.has("result")) {
                // Here "result" is an array of task objects, and each task needs all five of id,
                // type, state, step and delay.
                JSONArray jsonArray = josnObjTemp.getJSONArray("result");
                JSONObject jsonObject;
                List<ResponseTaskBean> listTask = new ArrayList<ResponseTaskBean>();
                ResponseTaskBean tempTask = null;
                // A task missing any field throws out of the loop before listTask is assigned. So
                // with [{complete task},{task without delay}], mListTasks stays unset, even though
                // the first task parsed.
                for (int i = 0; i < jsonArray.length(); i++) {
                    jsonObject = jsonArray.getJSONObject(i);
                    tempTask = new ResponseTaskBean();
                    tempTask.mITaskId = jsonObject.getInt("id");
                    tempTask.mITaskType = jsonObject.getInt("type");
                    tempTask.mITaskState = jsonObject.getInt("state");
                    tempTask.mITaskStep = jsonObject.getInt("step");
                    tempTask.mITaskDelay = jsonObject.getInt("delay");
                    listTask.add(tempTask);
                }

                paserBean.mListTasks = listTask;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paserBean;

    }

    // method:task_accept
    private ResponseTaskAcceptBean parseTaskAccept() {
        ResponseTaskAcceptBean paserBean = new ResponseTaskAcceptBean();
        paserBean.mStrMethodName = "task_accept";
        initPublicValue(paserBean);
        try {
            if (josnObjTemp.has("error")) {
                paserBean.mIErrorCode = josnObjTemp.getInt("error");
            }

            if (josnObjTemp.has("message")) {
                paserBean.mStrMessage = josnObjTemp.getString("message");
            }

            if (josnObjTemp.has("result")) {
                // "result" is one task object with the same five required fields. mBeanTask is
                // assigned only after all five are read.
                JSONObject jsonObject = josnObjTemp.getJSONObject("result");
                ResponseTaskBean tempTask = new ResponseTaskBean();
                tempTask.mITaskId = jsonObject.getInt("id");
                tempTask.mITaskType = jsonObject.getInt("type");
                tempTask.mITaskState = jsonObject.getInt("state");
                tempTask.mITaskStep = jsonObject.getInt("step");
                tempTask.mITaskDelay = jsonObject.getInt("delay");
                paserBean.mBeanTask = tempTask;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paserBean;

    }

    // method:task_submit
    private ResponseTaskSubmitBean parseTaskSubmit() {
        ResponseTaskSubmitBean paserBean = new ResponseTaskSubmitBean();
        paserBean.mStrMethodName = "task_submit";
        initPublicValue(paserBean);
        try {
            if (josnObjTemp.has("error")) {
                paserBean.mIErrorCode = josnObjTemp.getInt("error");
            }

            if (josnObjTemp.has("message")) {
                paserBean.mStrMessage = josnObjTemp.getString("message");
            }

            if (josnObjTemp.has("result")) {
                // task_submit returns the same task layout as task_accept and fills the bean the
                // same way.
                JSONObject jsonObject = josnObjTemp.getJSONObject("result");
                ResponseTaskBean tempTask = new ResponseTaskBean();
                tempTask.mITaskId = jsonObject.getInt("id");
                tempTask.mITaskType = jsonObject.getInt("type");
                tempTask.mITaskState = jsonObject.getInt("state");
                tempTask.mITaskStep = jsonObject.getInt("step");
                tempTask.mITaskDelay = jsonObject.getInt("delay");
                paserBean.mBeanTask = tempTask;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paserBean;

    }

    // method:share_courser
    private ResponseShareCourceBean parseShareCourser() {
        ResponseShareCourceBean paserBean = new ResponseShareCourceBean();
        paserBean.mStrMethodName = "share_courser";
        initPublicValue(paserBean);
        try {
            if (josnObjTemp.has("error")) {
                paserBean.mIErrorCode = josnObjTemp.getInt("error");
            }

            if (josnObjTemp.has("message")) {
                paserBean.mStrMessage = josnObjTemp.getString("message");
            }

            if (josnObjTemp.has("result")) {
                // 仅校验result为对象，任务字段不解析
                josnObjTemp.getJSONObject("result");
                // The task bean stays empty. mBeanTask is non-null whenever "result" is an object,
                // but none of its fields come from the response.
                ResponseTaskBean tempTask = new ResponseTaskBean();
                paserBean.mBeanTask = tempTask;
            }
        } catch (Exception e) {
            // This is the one method-based parser that also logs the exception through Logger, not
            // only printing the stack trace.
            Logger.logE("BaseResParser", "log_http", "parseShareCourser->exception={}",
                    e.toString());
            e.printStackTrace();
        }
        return paserBean;

    }

    /**
     * 获取difi-id
     * 
     * @return
     */
    private ResponseGetDifiIdBean parseGetDifiId() {
        // Skips initPublicValue, so the envelope fields keep the bean defaults. "difi-id" is known
        // to exist because paserResults chose this parser on that key.
        ResponseGetDifiIdBean paserBean = new ResponseGetDifiIdBean();
        paserBean.mStrMethodName = "difi-id";
        try {
            paserBean.mStrDifiId = josnObjTemp.getString("difi-id");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paserBean;
    }

    /**
     * 解析开始连接或禁止的返回状态
     * 
     * @return
     */
    private ResponseStartConnectOrBanBean parseStartConnectOrBan() {
        // Unlike the other parsers, this one sets no method name. It is reached only when the
        // object has "state" but none of difi-id, G4signal or time.
        ResponseStartConnectOrBanBean paserBean = new ResponseStartConnectOrBanBean();
        try {
            paserBean.mIState = josnObjTemp.getInt("state");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paserBean;
    }

    /**
     * 获取流量值
     * 
     * @return
     */
    private ResponseGetFlowBean parseGetFlow() {
        ResponseGetFlowBean paserBean = new ResponseGetFlowBean();
        paserBean.mStrMethodName = "getFlow";
        try {
            // paserResults chose this parser because "time" exists, yet state is read first, and
            // 4G and LAN are also required. The first missing key leaves it and every later field
            // unset. For example, {"time":5} sets nothing, because getInt("state") throws.
            paserBean.mIState = josnObjTemp.getInt("state");
            paserBean.mITime = josnObjTemp.getInt("time");
            paserBean.mI4G = josnObjTemp.getInt("4G");
            paserBean.mILAN = josnObjTemp.getInt("LAN");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paserBean;
    }

    /*
     * 获取网络信号值
     */
    private ResponseGetInternetStateBean parseGetInternetStage() {
        ResponseGetInternetStateBean paserBean = new ResponseGetInternetStateBean();
        paserBean.mStrMethodName = "getInternetState";
        try {
            // G4signal is guaranteed by the dispatch, but state and time are read before it. If
            // either is missing, m4Gsignal stays unset even though its key exists, and the success
            // log line is skipped.
            paserBean.mState = josnObjTemp.getInt("state");
            paserBean.mTime = josnObjTemp.getInt("time");
            paserBean.m4Gsignal = josnObjTemp.getInt("G4signal");
            Logger.logI("BaseResParser", "log_http",
                    "parseGetInternetStage->mState={},mTime={},m4Gsignal={}", paserBean.mState,
                    paserBean.mTime, paserBean.m4Gsignal);
        } catch (Exception e) {
            // Logs the exception object itself, then prints the stack trace.
            Logger.logE("BaseResParser", "log_http", "parseGetInternetStage->exception:={}", e);
            e.printStackTrace();
        }

        return paserBean;

    }

    // 附近线路返回解析json
    private ResponseBusResultLinesBean parseBusNearByLine() {
        ResponseBusResultLinesBean paserBean = new ResponseBusResultLinesBean();
        paserBean.mStrMethodName = "nearbylines";
        try {
            // Each nearby line needs direction, lineId, lineNo, lineName, startStopName and
            // endStopName. carlist is optional and becomes a list of strings; when it is absent,
            // mListNearCarlist stays unset.
            JSONArray jsonArray = josnObjTemp.getJSONArray("nearbylist");
            List<ResponseBusLineInfoBean> listBean = new ArrayList<ResponseBusLineInfoBean>();
            JSONObject obj;

            for (int i = 0; i < jsonArray.length(); i++) {
                ResponseBusLineInfoBean temp = new ResponseBusLineInfoBean();
                // The cast throws ClassCastException if an element is not an object. The generic
                // catch takes it, ends the loop, and leaves mListNearByLineBean unset.
                obj = (JSONObject) jsonArray.get(i);
                temp.mIDirection = obj.getInt("direction");
                temp.mStrLineId = obj.getString("lineId");
                temp.mStrLineNO = obj.getString("lineNo");
                temp.mStrLineName = obj.getString("lineName");
                temp.mStrStartStopName = obj.getString("startStopName");
                temp.mStrEndStopName = obj.getString("endStopName");
                if (obj.has("carlist")) {
                    JSONArray arrayTempCarId = obj.getJSONArray("carlist");
                    List<String> listTemp = new ArrayList<String>();
                    for (int j = 0; j < arrayTempCarId.length(); j++) {
                        listTemp.add(arrayTempCarId.getString(j));
                    }
                    temp.mListNearCarlist = listTemp;
                }
                listBean.add(temp);
            }
            paserBean.mListNearByLineBean = listBean;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paserBean;

    }

    // 公交线路和地图及运行公交信息返回解析json
    private ResponseBusLineMapAndBusBean parseBusLineMapAndRunBus() {
        ResponseBusLineMapAndBusBean paserBean = new ResponseBusLineMapAndBusBean();
        paserBean.mStrMethodName = "lineMapAndRunBus";
        try {
            // Three stages run in order: map becomes stops, bus becomes running buses, and line
            // becomes a summary. Each list is assigned as soon as its stage finishes, so a later
            // failure keeps earlier results. With a valid map and a malformed bus entry,
            // mListStopInBusLine is set, while mListRunningBusInfo and mBeanBusLineInfo stay
            // unset.
            JSONArray jsonArray = josnObjTemp.getJSONArray("map");
            List<ResponseBuStopInfoBean> listStops = new ArrayList<ResponseBuStopInfoBean>();
            JSONObject jsonObj;
            for (int i = 0; i < jsonArray.length(); i++) {
                ResponseBuStopInfoBean temp = new ResponseBuStopInfoBean();
                jsonObj = (JSONObject) jsonArray.get(i);
                // The coordinates jingdu and weidu are read as doubles; order, stopId, stopName
                // and stopNo are also required for each stop.
                temp.mDJindu = jsonObj.getDouble("jingdu");
                temp.mIStopOrder = jsonObj.getInt("order");
                temp.mStrStopId = jsonObj.getString("stopId");
                temp.mStrStopName = jsonObj.getString("stopName");
                temp.mStrStopNo = jsonObj.getString("stopNo");
                temp.mDWeidu = jsonObj.getDouble("weidu");
                listStops.add(temp);
            }
            paserBean.mListStopInBusLine = listStops;

            jsonArray = josnObjTemp.getJSONArray("bus");
            List<ResponseRunningBusInfoBean> listBus = new ArrayList<ResponseRunningBusInfoBean>();
            for (int i = 0; i < jsonArray.length(); i++) {
                ResponseRunningBusInfoBean tempBus = new ResponseRunningBusInfoBean();
                jsonObj = (JSONObject) jsonArray.get(i);
                tempBus.mIArrived = jsonObj.getInt("arrived");
                tempBus.mIBusNum = jsonObj.getInt("busNum");
                tempBus.mStrStopId = jsonObj.getString("stopId");
                tempBus.mFBusDistance = jsonObj.getLong("distance");
                tempBus.mIOrder = jsonObj.getInt("order");
                listBus.add(tempBus);

            }
            paserBean.mListRunningBusInfo = listBus;
            ResponseBusLineInfoBean busLineInfoBean = new ResponseBusLineInfoBean();
            // departInterval is optional and read from the data object itself, not from "line".
            // "line" is not part of the dispatch test, so data with bus and map but no line fills
            // both lists and leaves mBeanBusLineInfo unset.
            if (josnObjTemp.has("departInterval")) {  // 发车时间
                busLineInfoBean.mStrDepartTime = josnObjTemp
                        .getString("departInterval");
            }
            // jsonObj is reused here for the line summary. All eight line fields, including
            // stopsNum, are required.
            jsonObj = josnObjTemp.getJSONObject("line");
            busLineInfoBean.mIDirection = jsonObj.getInt("direction");
            busLineInfoBean.mStrEndStopName = jsonObj.getString("endStopName");
            busLineInfoBean.mStrFirstTime = jsonObj.getString("firstTime");
            busLineInfoBean.mStrLastTime = jsonObj.getString("lastTime");
            busLineInfoBean.mStrLineId = jsonObj.getString("lineId");
            busLineInfoBean.mStrLineName = jsonObj.getString("lineName");
            busLineInfoBean.mStrStartStopName = jsonObj.getString("startStopName");
            busLineInfoBean.mIStopNum = jsonObj.getInt("stopsNum");
            paserBean.mBeanBusLineInfo = busLineInfoBean;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return paserBean;

    }

    // 公交线路查询返回解析json
    private ResponseBusResultLinesBean parseBusLineSearch() {
        ResponseBusResultLinesBean paserBean = new ResponseBusResultLinesBean();
        paserBean.mStrMethodName = "query";
        try {
            // linelist is fetched before line, so a linelist that is not an array fails before
            // anything is built. The output starts with the "line" object and then the linelist
            // entries in order. For example, a line plus two linelist entries gives three beans,
            // with the line first.
            JSONArray jsonArray = josnObjTemp.getJSONArray("linelist");
            List<ResponseBusLineInfoBean> listBean = new ArrayList<ResponseBusLineInfoBean>();
            // "line" is required, although the dispatch in paserResults does not check for it.
            // Without it, mListNearByLineBean stays unset.
            JSONObject obj = josnObjTemp.getJSONObject("line");
            ResponseBusLineInfoBean tBean = new ResponseBusLineInfoBean();

            tBean.mIDirection = obj.getInt("direction");
            tBean.mStrLineId = obj.getString("lineId");
            tBean.mStrLineNO = obj.getString("lineNo");
            tBean.mStrLineName = obj.getString("lineName");
            tBean.mStrStartStopName = obj.getString("startStopName");
            tBean.mStrEndStopName = obj.getString("endStopName");
            listBean.add(tBean);

            for (int i = 0; i < jsonArray.length(); i++) {
                ResponseBusLineInfoBean temp = new ResponseBusLineInfoBean();
                obj = (JSONObject) jsonArray.get(i);
                temp.mIDirection = obj.getInt("direction");
                temp.mStrLineId = obj.getString("lineId");
                temp.mStrLineNO = obj.getString("lineNo");
                temp.mStrLineName = obj.getString("lineName");
                temp.mStrStartStopName = obj.getString("startStopName");
                temp.mStrEndStopName = obj.getString("endStopName");
                listBean.add(temp);
            }
            // Uses the same field and bean type as the nearby-lines parser. The two are told apart
            // by mStrMethodName, "query" here and "nearbylines" there.
            paserBean.mListNearByLineBean = listBean;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paserBean;

    }

    // 站点查询返回解析json
    private ResponseBusResultStopsBean parseStopSearch() {
        ResponseBusResultStopsBean paserBean = new ResponseBusResultStopsBean();
        paserBean.mStrMethodName = "stoplist";
        try {
            // When "lines" exists it takes precedence: lines are parsed into line beans, and
            // stoplist is ignored. Otherwise stoplist is parsed, keeping only stopId and stopName
            // for each stop.
            if (josnObjTemp.has("lines")) {
                JSONArray jsonArray = josnObjTemp.getJSONArray("lines");
                List<ResponseBusLineInfoBean> listBean = new ArrayList<ResponseBusLineInfoBean>();
                JSONObject obj;
                for (int i = 0; i < jsonArray.length(); i++) {
                    ResponseBusLineInfoBean temp = new ResponseBusLineInfoBean();
                    obj = (JSONObject) jsonArray.get(i);
                    temp.mIDirection = obj.getInt("direction");
                    temp.mStrLineId = obj.getString("lineId");
                    temp.mStrLineNO = obj.getString("lineNo");
                    temp.mStrLineName = obj.getString("lineName");
                    temp.mStrStartStopName = obj.getString("startStopName");
                    temp.mStrEndStopName = obj.getString("endStopName");
                    listBean.add(temp);
                }
                // The cast holds because listBean was created as an ArrayList a few lines above.
                paserBean.mListResultLineBean = (ArrayList<ResponseBusLineInfoBean>) listBean;
            } else {
                // stoplist is known to exist because the dispatch chose this parser on that key,
                // so this call fails only when the value is not an array.
                JSONArray jsonArray = josnObjTemp.getJSONArray("stoplist");
                List<ResponseBuStopInfoBean> listBean = new ArrayList<ResponseBuStopInfoBean>();
                JSONObject obj;

                for (int i = 0; i < jsonArray.length(); i++) {
                    ResponseBuStopInfoBean temp = new ResponseBuStopInfoBean();
                    obj = (JSONObject) jsonArray.get(i);
                    temp.mStrStopId = obj.getString("stopId");
                    temp.mStrStopName = obj.getString("stopName");
                    listBean.add(temp);
                }
                paserBean.mListResultStopsBean = listBean;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return paserBean;
    }
    
}
