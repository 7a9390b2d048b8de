/*
 * Routes each finished network response, picked by its request type, into the UserDirectoryManager
 * flow state machine. The manager's _currentFlowState tells which step the answer belongs to. The
 * returned value is stored in a manager field (service URL, user URL, device key, sync URL, token
 * or profile URI). The flow then either moves on with onFlow or ends with sendFlowResult or
 * sendFlowError. The receiver keeps no state of its own, so every response must arrive while the
 * manager is in the state that sent the request; in most cases a success in any other state is
 * reported with code 10.
 */
package com.vallevel.service.userdirectory;

import android.content.Intent;
import android.text.TextUtils;
import android.util.Log;

import com.vallevel.app.CoreConfig;
import com.vallevel.service.request.BAbstractRequestHelper;
import com.vallevel.service.request.connector.IResponse;
import com.vallevel.tools.userdirectory.UserDirectoryTools;

import java.util.ArrayList;

/**
 * Receives every request completion for one manager and turns it into a state transition; a status
 * of 0 counts as success in every case.
 */
public class UserDirectoryManager$ResponseReceiver implements BAbstractRequestHelper.IResponseReceiver {

	/**
	 * The manager whose fields this receiver reads and writes directly; set once in the
	 * constructor and shared with it, so flow state changes made here are seen by the manager at
	 * once.
	 */
	final UserDirectoryManager manager;

	protected UserDirectoryManager$ResponseReceiver(UserDirectoryManager manager) {
		this.manager = manager;
	}

	/**
	 * The method has no return value: each branch ends by calling onFlow, onResult,
	 * sendFlowResult, sendFlowError or sendFlowBroadcast on the manager, or by calling nothing.
	 * Any request type without a case is ignored.
	 */
	@Override
	public void onResponseReceived(IResponse response) {
		// The case labels are request types; each case's log string names it, for example 11 is
		// REQUEST_TYPE_GET_USER_DIRECTORY and 14 is REQUEST_TYPE_GET_DEPLOYMENT.
		switch (response.getRequestType()) {
		//status(OK/ERROR) de la request de recuperation du user directory
		case 11:
			if (UserDirectoryManager.LOCAL_DEBUG)
				Log.d(CoreConfig.logTag,
						"UserDirectoryManager - onResponseReceived: received REQUEST_TYPE_GET_USER_DIRECTORY "
								+ "status=" + (response.getStatus() == 0 ? "RESULT_OK" : "ERROR " + response.getStatus()));
			
			// Three user directory paths meet here, chosen by state: 22 moves to 23, 31 moves to
			// 36, and 6 moves to 18. Case 14 leads into 22 (from 21) and into 6 (from 5), and case
			// 21 leads into 31.
			if (manager._currentFlowState == 22) {
				if (response.getStatus() == 0) {
					// The saved infos are reloaded and _urlRhmService is set before getUrls is
					// called. The same reload-then-getUrls order is used in the other success
					// paths of this case.
					manager._userDirectoryInfos = UserDirectoryInfos.load(manager._context);

					manager._urlRhmService = response.getResponseValue();
					manager.getUrls();
					
					manager.onFlow(23, null);
					// Returning here has the same effect as break, because nothing runs after the
					// switch.
					return;
				} 
				else if (response.getStatus() == 5) {				
				
					// Status 5 still moves to state 23 like a success. The infos are reloaded and
					// getUrls is called only when a share object exists and is not shared; with a
					// null share object, only the URL is stored.
					if (manager._credentialsShareObject != null && !manager._credentialsShareObject.isShared()) {
						
						manager._userDirectoryInfos = UserDirectoryInfos.load(manager._context);
						manager.getUrls();
					}

					manager._urlRhmService = response.getResponseValue();
					manager.onFlow(23, null);
					return;
				}	
				else
				{
					// Any other status forwards the response's own error type and value, and the
					// flow does not move.
					manager.sendFlowResult(manager._currentFlowState, response.getErrorType(), response.getResponseValue());
				}
				
			}	
			else if (manager._currentFlowState == 31) {
				// On success in state 31 the flow moves to 36; case 45 then takes 36 on to 32.
				if (response.getStatus() == 0) {
					manager._userDirectoryInfos = UserDirectoryInfos.load(manager._context);

					if (UserDirectoryManager.LOCAL_DEBUG)
						Log.d(CoreConfig.logTag,
								"UserDirectoryManager - onResponseReceived: received REQUEST_TYPE_GET_USER_DIRECTORY "
										+ "response value=" + response.getResponseValue());

					manager._urlRhmService = response.getResponseValue();
					manager.getUrls();
					
					manager.onFlow(36, null);
					
				} else {
					manager.sendFlowResult(manager._currentFlowState, response.getErrorType(), response.getResponseValue());
				}	
			} 
			else {
				if (response.getStatus() == 0) {
					// Outside states 22 and 31, only state 6 may succeed; it moves to 18, which
					// case 45 then takes on to 7.
					if (manager._currentFlowState == 6) {
						manager._userDirectoryInfos = UserDirectoryInfos.load(manager._context);
						manager._urlRhmService = response.getResponseValue();
						manager.getUrls();
						manager.onFlow(18, null);
					} else {
						Log.e(CoreConfig.logTag, "UserDirectoryManager - onResponseReceived - REQUEST_TYPE_GET_USER_DIRECTORY "
								+ "Error in flow: current flow state=" + manager._currentFlowState);
						manager.sendFlowResult(manager._currentFlowState, 10, response.getResponseValue());		
					}
					
				} else {
					manager.sendFlowResult(manager._currentFlowState, response.getErrorType(), response.getResponseValue());
				}	
			}
			break;

		//status(OK/ERROR) de la request de recuperation de URLUSER
		case 12:
			if (UserDirectoryManager.LOCAL_DEBUG)
				Log.d(CoreConfig.logTag,
						"UserDirectoryManager - onResponseReceived: received REQUEST_TYPE_GET_USER_ROOT " + "status="
								+ (response.getStatus() == 0 ? "RESULT_OK" : "ERROR " + response.getStatus()));
			if (response.getStatus() == 0) {
				// Only state 4 accepts the user root; the URL is stored and the flow moves to 5,
				// which case 14 then takes on to 6.
				if (manager._currentFlowState == 4) {
					manager._urlUser = response.getResponseValue();
					manager.onFlow(5, null);					
				} else {
					Log.e(CoreConfig.logTag, "UserDirectoryManager - onResponseReceived - REQUEST_TYPE_GET_USER_ROOT "
							+ "Error in flow: current flow state=" + manager._currentFlowState);
					manager.sendFlowResult(manager._currentFlowState, 10, response.getResponseValue());
				}
			} else {
				manager.sendFlowResult(manager._currentFlowState, response.getErrorType(), response.getResponseValue());
			}
			break;

		//status(OK/ERROR) de la request de recuperation de la DeviceKey
		case 13:			
			if (UserDirectoryManager.LOCAL_DEBUG)
				Log.d(CoreConfig.logTag,
						"UserDirectoryManager - onResponseReceived: received REQUEST_TYPE_GET_DEVICE_KEY " + "status="
								+ (response.getStatus() == 0 ? "RESULT_OK" : "ERROR " + response.getStatus()));
			if (response.getStatus() == 0) {
				// States 7 and 32 accept a device key and move to 8 and 33; case 15 handles 8 and
				// case 19 handles 33. The key is only set in memory (this case never calls save),
				// and when _userDirectoryInfos is null the key is dropped but the flow still moves
				// on.
				if (manager._currentFlowState == 7) {
					if (manager._userDirectoryInfos != null)
						manager._userDirectoryInfos.deviceKey = response.getResponseValue();
					else
						Log.e(CoreConfig.logTag, "UserDirectoryManager - onResponseReceived - account is null");
					
					manager.onFlow(8, null);					
				} else if (manager._currentFlowState == 32) {
					if (manager._userDirectoryInfos != null)
						manager._userDirectoryInfos.deviceKey = response.getResponseValue();
					else
						Log.e(CoreConfig.logTag, "UserDirectoryManager - onResponseReceived - account is null");
					
					manager.onFlow(33, null);					
				} else {
					Log.e(CoreConfig.logTag, "UserDirectoryManager - onResponseReceived - REQUEST_TYPE_GET_DEVICE_KEY "
							+ "Error in flow: current flow state=" + manager._currentFlowState);
					manager.sendFlowResult(manager._currentFlowState, 10, response.getResponseValue());
				}
			} else {
				manager.sendFlowResult(manager._currentFlowState, response.getErrorType(), response.getResponseValue());
			}
			break;

		//status(OK/ERROR) de la request de recuperation du deployment AGENT
		case 14:			
			if (UserDirectoryManager.LOCAL_DEBUG)
				Log.d(CoreConfig.logTag,
						"UserDirectoryManager - onResponseReceived: received REQUEST_TYPE_GET_DEPLOYMENT " + "status="
								+ (response.getStatus() == 0 ? "RESULT_OK" : "ERROR " + response.getStatus()));
			if (response.getStatus() == 0) {
				// The sync URL is stored before the state is checked, so an empty value is
				// reported with code 10 whatever the state.
				manager._syncUrl = response.getResponseValue();
				if (UserDirectoryManager.LOCAL_DEBUG)
					Log.d(CoreConfig.logTag, "UserDirectoryManager - onResponseReceived: " + "Sync Url = " + manager._syncUrl);
				if (TextUtils.isEmpty(manager._syncUrl)) {
					manager.sendFlowResult(manager._currentFlowState, 10, response.getResponseValue());
				} else if (manager._currentFlowState == 5) {
					manager.onFlow(6, null);					
				} else if (manager._currentFlowState == 77) {
					manager.onFlow(78, null);					
				} else if (manager._currentFlowState == 81) {
					manager.onFlow(82, null);					
				} else if (manager._currentFlowState == 41) {
					manager.onFlow(42, null);					
				} else if (manager._currentFlowState == 21) {
					manager.onFlow(22, null);					
				} else {
					// In an unexpected state the stored sync URL is cleared again, so no value is
					// left over from a response that does not fit the flow.
					manager._syncUrl = null;
					Log.e(CoreConfig.logTag, "UserDirectoryManager - onResponseReceived - REQUEST_TYPE_GET_DEPLOYMENT "
							+ "Error in flow: current flow state=" + manager._currentFlowState);
					manager.sendFlowResult(manager._currentFlowState, 10, response.getResponseValue());
				}
			} else {
				manager.sendFlowResult(manager._currentFlowState, response.getErrorType(), response.getResponseValue());
			}
			break;

		//status(OK/ERROR) de la request de recuperation des deviceAgent
		case 15:
			if (UserDirectoryManager.LOCAL_DEBUG)
				Log.d(CoreConfig.logTag,
						"UserDirectoryManager - onResponseReceived: received REQUEST_TYPE_GET_DEVICEAGENTS " + "status="
								+ (response.getStatus() == 0 ? "RESULT_OK" : "ERROR " + response.getStatus()));
			if (response.getStatus() == 0) {
				// buildDeviceList runs before the state check, so the device list is rebuilt even
				// when the response then ends with code 10.
				manager.buildDeviceList();
				// State 8 moves to 9 and state 23 moves to 24; case 11 leads into 23.
				if (manager._currentFlowState == 8) {
					manager.onFlow(9, null);					
				} else if (manager._currentFlowState == 23) {
					manager.onFlow(24, null);					
				} else {
					Log.e(CoreConfig.logTag, "UserDirectoryManager - onResponseReceived - REQUEST_TYPE_GET_DEVICEAGENTS "
							+ "Error in flow: current flow state=" + manager._currentFlowState);
					manager.sendFlowResult(manager._currentFlowState, 10, response.getResponseValue());
				}
			} else {
				manager.sendFlowResult(manager._currentFlowState, response.getErrorType(), response.getResponseValue());
			}
			break;

		//status(OK/ERROR) de la request de forgot password
		case 16:
			if (UserDirectoryManager.LOCAL_DEBUG)
				Log.d(CoreConfig.logTag,
						"UserDirectoryManager - onResponseReceived: received REQUEST_TYPE_FORGOT_PASSWORD " + "status="
								+ (response.getStatus() == 0 ? "RESULT_OK" : "ERROR " + response.getStatus()));
			if (response.getStatus() == 0) {
				// Only state 42, reached through case 14 from 41, accepts this response and moves
				// to 43.
				if (manager._currentFlowState == 42) {
					manager.onFlow(43, null);					
				} else {
					Log.e(CoreConfig.logTag, "UserDirectoryManager - onResponseReceived - REQUEST_TYPE_FORGOT_PASSWORD "
							+ "Error in flow: current flow state=" + manager._currentFlowState);
					manager.sendFlowResult(manager._currentFlowState, 10, response.getResponseValue());
				}
			} else {
				manager.sendFlowResult(manager._currentFlowState, response.getErrorType(), response.getResponseValue());
			}
			break;

		//status(OK/ERROR) de la request de recuperation des info du summary
		case 17:
			if (UserDirectoryManager.LOCAL_DEBUG)
				Log.d(CoreConfig.logTag,
						"UserDirectoryManager - onResponseReceived: received REQUEST_TYPE_GET_SUMMARY " + "status="
								+ (response.getStatus() == 0 ? "RESULT_OK" : "ERROR " + response.getStatus())
								+ " ResponseValue=" + response.getResponseValue());
			
			if (response.getStatus() == 0) {
				if (UserDirectoryManager.LOCAL_DEBUG)
					Log.d(CoreConfig.logTag, "UserDirectoryManager - onResponseReceived: received REQUEST_TYPE_GET_SUMMARY " + "status=OK. "
							+ "currentFlowState=" + manager._currentFlowState + " (=9?)");
				if (UserDirectoryManager.LOCAL_DEBUG)
					Log.d(CoreConfig.logTag, "UserDirectoryManager - onResponseReceived - Query in Storage table");
				
				// The storage is read from the context before the state is checked. It is needed
				// by the sendFlowError call below when the state is neither 14 nor 25.
				manager._storage = UserDirectoryTools.getStorage(manager._context);
				
				// The log names states 14 and 25 STATE_FIRSTUSE_GET_SUMMARY and
				// STATE_AUTOLOGIN_GET_SUMMARY.
				if (manager._currentFlowState == 14 || manager._currentFlowState == 25) {
					
					if (UserDirectoryManager.LOCAL_DEBUG)
						Log.d(CoreConfig.logTag, "UserDirectoryManager - onResponseReceived: received REQUEST_TYPE_GET_SUMMARY " +
								"status=OK. state = STATE_FIRSTUSE_GET_SUMMARY/STATE_AUTOLOGIN_GET_SUMMARY");
					
					// The response value is kept as text in _dataOnServer and read as a boolean
					// only below.
					manager._dataOnServer = response.getResponseValue();
					if (UserDirectoryManager.LOCAL_DEBUG)
						Log.d(CoreConfig.logTag,
								"UserDirectoryManager - onResponseReceived: received REQUEST_TYPE_GET_SUMMARY "
										+ "- data on server = " + manager._dataOnServer);	
							
					if (manager._userDirectoryInfos != null) {
						if (UserDirectoryManager.LOCAL_DEBUG)
							Log.d(CoreConfig.logTag,
								"UserDirectoryManager - onResponseReceived: received REQUEST_TYPE_GET_SUMMARY "
										+ "- data on server = " + manager._dataOnServer);
						// 1 = OTHER DEVICE, 0 = SAME_DEVICE, 2 = NO SYNC
						if(manager._userDirectoryInfos.syncStatus != 1)
						{
							// A syncStatus already set to 1 is never overwritten here. Otherwise
							// Boolean.valueOf is true only for "true" in any letter case: "TRUE"
							// gives 0, while "yes", "" or null give 2.
							if(Boolean.valueOf(manager._dataOnServer))
							{
								if (UserDirectoryManager.LOCAL_DEBUG)
									Log.d(CoreConfig.logTag,
											"UserDirectoryManager - onResponseReceived: received REQUEST_TYPE_GET_SUMMARY "
													+ "- Sync status = SAME_DEVICE");	
								manager._userDirectoryInfos.syncStatus = 0;
							}
							else 
							{
								if (UserDirectoryManager.LOCAL_DEBUG)
									Log.d(CoreConfig.logTag,
											"UserDirectoryManager - onResponseReceived: received REQUEST_TYPE_GET_SUMMARY "
													+ "- Sync status = NO SYNC");
								manager._userDirectoryInfos.syncStatus = 2;
							}
							// The infos are saved only when syncStatus may have changed; the
							// status 1 path saves nothing.
							manager._userDirectoryInfos.save(manager._context);
						}
						else
						{
							if (UserDirectoryManager.LOCAL_DEBUG)
								Log.d(CoreConfig.logTag, "UserDirectoryManager - onResponseReceived: received "
								+ "REQUEST_TYPE_GET_SUMMARY - Sync status = OTHER DEVICE");
						}
					} else if (UserDirectoryManager.LOCAL_DEBUG)
						Log.w(CoreConfig.logTag, "UserDirectoryManager - onResponseReceived: received "
								+ "REQUEST_TYPE_GET_SUMMARY - account is null");
					 
					
					// From state 14, _bRhm chooses between 15 (then 16 through case 22, and 17
					// through case 23) and going straight to 17. State 25 always moves to 26.
					if (manager._currentFlowState == 14) {
						if (manager._bRhm)
							manager.onFlow(15, null);
						else
							manager.onFlow(17, null);
					} else if (manager._currentFlowState == 25) {
						manager.onFlow(26, null);
					}					
				} 
				else {
					// Success in any state other than 14 or 25 is passed to sendFlowError with
					// code 0, together with the storage read above.
					manager.sendFlowError(manager._currentFlowState, 0, response.getResponseValue(), manager._storage);
				}
			} else {
				manager.sendFlowResult(manager._currentFlowState, response.getErrorType(), response.getResponseValue());
			}
			break;

		//status(OK/ERROR) de la request de recuperation du token (user provisionning)
		case 18:
			if (UserDirectoryManager.LOCAL_DEBUG)
				Log.d(CoreConfig.logTag,
						"UserDirectoryManager - onResponseReceived: received REQUEST_TYPE_USER_PROVISIONNING " + "status="
								+ (response.getStatus() == 0 ? "RESULT_OK" : "ERROR " + response.getStatus()));
			
			if (response.getStatus() == 0) {
				// States 78 and 82 (reached through case 14) store the token and pass it on inside
				// an Intent under the key "userdirectory_reponsevalue", moving to 79 and 83.
				if (manager._currentFlowState == 78) {
					
					manager._token = response.getResponseValue();					
					if (UserDirectoryManager.LOCAL_DEBUG)
						Log.d(CoreConfig.logTag, "UserDirectoryManager - onResponseReceived: received REQUEST_TYPE_USER_PROVISIONNING "
								+ "token=" + manager._token);

					manager.onFlow(79, (new Intent()).putExtra("userdirectory_reponsevalue", manager._token));					
				} 
				else if (manager._currentFlowState == 82) {
					manager._token = response.getResponseValue();					
					if (UserDirectoryManager.LOCAL_DEBUG)
						Log.d(CoreConfig.logTag, "UserDirectoryManager - onResponseReceived: received "
								+ "STATE_REQUEST_SMS_CODE_USERPROVISIONNING token=" + manager._token);

					manager.onFlow(83, (new Intent()).putExtra("userdirectory_reponsevalue", manager._token));					
				}				
				else {
					// Unlike the other cases, this state mismatch is logged at info level, but it
					// is still reported with code 10.
					Log.i(CoreConfig.logTag, "UserDirectoryManager - onResponseReceived - REQUEST_TYPE_USER_PROVISIONNING "
							+ "Error in flow: current flow state=" + manager._currentFlowState);
					manager.sendFlowResult(manager._currentFlowState, 10, response.getResponseValue());
				}
			} else {
				manager.sendFlowResult(manager._currentFlowState, response.getErrorType(), response.getResponseValue());
			}
			break;

		//status(OK/ERROR) de la request de creation de DeviceAgent
		case 19:
			if (UserDirectoryManager.LOCAL_DEBUG)
				Log.d(CoreConfig.logTag,
						"UserDirectoryManager - onResponseReceived: received REQUEST_TYPE_CREATE_DEVICEAGENT " + "status="
								+ (response.getStatus() == 0 ? "RESULT_OK" : "ERROR " + response.getStatus()));
			
			if (response.getStatus() == 0) {				
				
				// récupérer le device id du deviceAgent cree
				String deviceAgentId = UserDirectoryTools.extractDeviceAgentId(response.getResponseValue());
								
				// On sauvegarde l'id du device dans l'userdirectory infos
				manager.setDeviceId(deviceAgentId);
				
				// The device id is extracted and stored before the state is checked, so it is kept
				// even when the state then gives code 10. State 10 carries on through
				// continueFirstUseFlow.
				if (manager._currentFlowState == 10) {
					manager.continueFirstUseFlow();	
				} 
				else if (manager._currentFlowState == 33) {
					// In state 33 with _bRhm the flow moves to 34, and case 22 later takes 34 to
					// 35. Without _bRhm, getUrls runs here and the flow jumps straight to 35.
					if (manager._bRhm) {
						manager.onFlow(34, null);	
					}
					else {
						manager.getUrls();
						manager.onFlow(35, null);	
					}
				}								
				else {
					Log.e(CoreConfig.logTag, "UserDirectoryManager - onResponseReceived - " +
							"REQUEST_TYPE_CREATE_DEVICEAGENT Error in flow: current flow state=" + manager._currentFlowState);
					manager.sendFlowResult(manager._currentFlowState, 10, response.getResponseValue());
				}
				
			} else {
				
				// 23 : ERROR_PRECONDITION_FAILED
				if (response.getErrorType() == 23) {
					
					if (UserDirectoryManager.LOCAL_DEBUG)
						Log.d(CoreConfig.logTag, "UserDirectoryManager - onResponseReceived: received REQUEST_TYPE_CREATE_DEVICEAGENT "
								+ "ERROR_PRECONDITION_FAILED");
					
					// When the error type is 23, a non-empty response value replaces
					// _urlDeviceAgent. No flow result is sent, so the flow stays in its current
					// state.
					if (!TextUtils.isEmpty(response.getResponseValue()))
						manager._urlDeviceAgent = response.getResponseValue();
				} else {
					manager.sendFlowResult(manager._currentFlowState, response.getErrorType(), response.getResponseValue());
				}	
			}
			break;
		
		//status(OK/ERROR) de la request de mise a jour de DeviceAgent
		case 20:
			if (UserDirectoryManager.LOCAL_DEBUG)
				Log.d(CoreConfig.logTag,
						"UserDirectoryManager - onResponseReceived: received REQUEST_TYPE_UPDATE_DEVICEAGENT " + "status="
								+ (response.getStatus() == 0 ? "RESULT_OK" : "ERROR " + response.getStatus()));
			
			if (response.getStatus() == 0) {				
								
				// State 12 continues the first-use flow, state 54 ends with code 0 and the stored
				// _pushToken, and state 94 moves to 95. Any other state leads to no call.
				if (manager._currentFlowState == 12) {
					manager.continueFirstUseFlow();	
				} 
				else if (manager._currentFlowState == 54) {
					manager.sendFlowResult(manager._currentFlowState, 0, manager._pushToken);
				} 
				else if (manager._currentFlowState == 94) {
					manager.onFlow(95, null);
				}				
				
			} else {
				
				// 23 : ERROR_PRECONDITION_FAILED
				if (response.getErrorType() == 23) {
					
					if (UserDirectoryManager.LOCAL_DEBUG)
						Log.d(CoreConfig.logTag, "UserDirectoryManager - onResponseReceived: received REQUEST_TYPE_UPDATE_DEVICEAGENT "
								+ "ERROR_PRECONDITION_FAILED");
					
					// The error-23 handling matches the create request in case 19: the URL may be
					// replaced and nothing is reported.
					if (!TextUtils.isEmpty(response.getResponseValue()))
						manager._urlDeviceAgent = response.getResponseValue();
				} else {
					manager.sendFlowResult(manager._currentFlowState, response.getErrorType(), response.getResponseValue());
				}	
			}
			break;
		
		//status(OK/ERROR) de la request de finalisation de creation du account
		case 21:
			if (UserDirectoryManager.LOCAL_DEBUG)
				Log.d(CoreConfig.logTag,
						"UserDirectoryManager - onResponseReceived: received REQUEST_TYPE_FINALIZE_ACCOUNT " + "status="
								+ (response.getStatus() == 0 ? "RESULT_OK" : "ERROR " + response.getStatus()));
			// The infos are reloaded before the status is checked, so a failure also refreshes
			// them. A success moves to 31 without checking the state first, and case 11 then
			// handles state 31.
			manager._userDirectoryInfos = UserDirectoryInfos.load(manager._context);
			if (response.getStatus() == 0) {
				manager.getUrls();
				manager.onFlow(31, null);
			} else {
				manager.sendFlowResult(manager._currentFlowState, response.getErrorType(), response.getResponseValue());
			}
			break;

		//status(OK/ERROR) de la request de recuperation des urls RHM
		case 22:
			if (UserDirectoryManager.LOCAL_DEBUG)
				Log.d(CoreConfig.logTag,
						"UserDirectoryManager - onResponseReceived: received REQUEST_TYPE_GET_RHM_DATAS_URL" + " status="
								+ (response.getStatus() == 0 ? "RESULT_OK" : "ERROR " + response.getStatus())
								+ " ResponseValue=" + response.getResponseValue());
			if (response.getStatus() == 0) {
				// States 15 and 34 store the profile URI, call getUrls and move to 16 and 35. Case
				// 17 leads into 15 and case 19 leads into 34.
				if (manager._currentFlowState == 15) {
					manager._urlProfileUri = response.getResponseValue();
					manager.getUrls();
					manager.onFlow(16, null);					
				}
				else if (manager._currentFlowState == 34) {
					manager._urlProfileUri = response.getResponseValue();
					manager.getUrls();
					manager.onFlow(35, null);
				}				
				else {
					Log.e(CoreConfig.logTag,
							"UserDirectoryManager - onResponseReceived - REQUEST_TYPE_GET_RHM_DATAS_URL "
									+ "Error in flow: current flow state=" + manager._currentFlowState);
					manager.sendFlowResult(manager._currentFlowState, 10, response.getResponseValue());					
				}
			} else {
				manager.sendFlowResult(manager._currentFlowState, response.getErrorType(), response.getResponseValue());
			}
			break;

		//status(OK/ERROR) de la request de recuperation du RHM profile uri
		case 23:
			if (UserDirectoryManager.LOCAL_DEBUG)
				Log.d(CoreConfig.logTag,
						"UserDirectoryManager - onResponseReceived: received REQUEST_TYPE_GET_PROFILE" + " status="
								+ (response.getStatus() == 0 ? "RESULT_OK" : "ERROR " + response.getStatus())
								+ " ResponseValue=" + response.getResponseValue());
			
			if (response.getStatus() == 0) {
				if (manager._currentFlowState == 16) {
					
					// Only state 16 is accepted. A non-empty value replaces _urlProfileUri and is
					// announced as a profile update; an empty value leaves the field as it was and
					// announces a profile create. Both paths then move to 17.
					if (!TextUtils.isEmpty(response.getResponseValue())) {
						manager._urlProfileUri = response.getResponseValue();
						manager.onResult("service.user.command.profileupdate", 0, manager._urlProfileUri);
					} else {
						manager.onResult("service.user.command.profilecreate", 0, manager._urlProfileUri);
					}
					
					manager.onFlow(17, null);					
				} else {
					Log.e(CoreConfig.logTag, "UserDirectoryManager - onResponseReceived - REQUEST_TYPE_GET_PROFILE "
							+ "Error in flow: current flow state=" + manager._currentFlowState);
					manager.sendFlowResult(manager._currentFlowState, 10, response.getResponseValue());
				}
			} else {
				manager.sendFlowResult(manager._currentFlowState, response.getErrorType(), response.getResponseValue());
			}
			break;

			

		//status(OK/ERROR) de la request de recuperation de l'URI de donnees pour le service
		case 45 :
		{			
			if (UserDirectoryManager.LOCAL_DEBUG)
				Log.d(CoreConfig.logTag,
						"UserDirectoryManager - onResponseReceived: received REQUEST_TYPE_GET_DATA_URI_FOR_SERVICE" + " status="
								+ (response.getStatus() == 0 ? "RESULT_OK" : "ERROR " + response.getStatus()));
			// _bUriForService decides whether a failure stops the flow. When it is set, a failure
			// is reported; when it is not, a failure is ignored and only success triggers getUrls.
			if(manager._bUriForService) {
				
				if (response.getStatus() == 0) {
					manager.getUrls();
					// In both branches state 18 moves to 7 and state 36 moves to 32 (case 13
					// handles both). Any other state leads to no call.
					if (manager._currentFlowState == 18) {
						manager.onFlow(7, null);
					}
					else if (manager._currentFlowState == 36) {
						manager.onFlow(32, null);
					}								
				} else {
					manager.sendFlowResult(manager._currentFlowState, response.getErrorType(), response.getResponseValue());
				}
			}
			else {
				// an error does not stop the process
				if (response.getStatus() == 0)
					manager.getUrls();
				
				if (manager._currentFlowState == 18) {
					manager.onFlow(7, null);
				}
				else if (manager._currentFlowState == 36) {
					manager.onFlow(32, null);
				}
			}
			
			break;
		}
		
		//status(OK/ERROR) de la request de recuperation des remote account Info
		case 46: 
			if (UserDirectoryManager.LOCAL_DEBUG)
				Log.d(CoreConfig.logTag,
						"UserDirectoryManager - onResponseReceived: received REQUEST_TYPE_GET_REMOTE_ACCOUNTS" + " status="
								+ (response.getStatus() == 0 ? "RESULT_OK" : "ERROR " + response.getStatus())
								+ " ResponseValue=" + response.getResponseValue());
			
			// This case reports under the fixed state 97 instead of _currentFlowState, on success
			// and on failure.
			if (response.getStatus() == 0) {
				if (UserDirectoryManager.LOCAL_DEBUG)
					Log.d(CoreConfig.logTag, "UserDirectoryManager - onResponseReceived: received REQUEST_TYPE_GET_SUMMARY " + "status=OK. "
							+ "currentFlowState=" + manager._currentFlowState + " (=9?)");
				if (UserDirectoryManager.LOCAL_DEBUG)
					Log.d(CoreConfig.logTag, "UserDirectoryManager - onResponseReceived - Query in Storage table");
							
				ArrayList remoteAccountInfosList = new ArrayList<>();
						
				Intent intent = new Intent();
				if (remoteAccountInfosList.size()>0)
					intent.putParcelableArrayListExtra("userdirectory_list_remoteaccounts", remoteAccountInfosList);
				
				// Success is sent as a broadcast with code 0, the raw response value and the
				// intent built above.
				manager.sendFlowBroadcast(97, 
						0, response.getResponseValue(), intent);
			} 
			else {
				// On failure no storage is passed; the null is cast to UserStorage, which tells
				// the compiler the parameter type.
				manager.sendFlowError(97, response.getErrorType(), response.getResponseValue(), (UserStorage)null);
			}
			break;
		
		default :
			break;
		}
	}
}
