/*
 * Implements the voice SDK's callback interface: every callback builds a tab-separated line for
 * VoiceLogger, and some success codes also post a Message to the handler passed in. The message's
 * `what` (1000–1009) tells which callback fired, and `arg1` carries its code. Some messages add
 * the `roomName` field as `obj`, or a Bundle holding a file ID or recognized text. Callers set
 * `roomName` and `state` through the setters; `state` decides whether OnEvent forwards anything.
 * If the handler is null, callbacks only log.
 */
package com.draneren.qkds.huawei;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.tencent.gcloud.voice.IGCloudVoiceNotify;

public class GCloudVoiceNotifier implements IGCloudVoiceNotify {
	/**
	 * Starts at -1 and changes only through setState or direct assignment. OnEvent forwards event
	 * 30 only while this is 0.
	 */
	public int state = -1;
	/**
	 * Sent as `msg.obj` by the apply-key, download, event, play and upload messages. It stays ""
	 * until setRoomName is called. OnJoinRoom and OnQuitRoom have a parameter of the same name, so
	 * they log the SDK's room name and neither read nor update this field.
	 */
	public String roomName = "";
	/**
	 * May be null. Every post is guarded, so callbacks then only log.
	 */
	private Handler handler;

	public GCloudVoiceNotifier(Context context, Handler handler) {
		this.handler = handler;
	}

	/**
	 * Only code 7 posts message 1006 with `roomName`. Any other code is just logged with its
	 * value.
	 */
	@Override
	public void OnApplyMessageKey(int code) {
		String result = "";

		if (code == 7) {
			result = "OnApplyMessageKey 成功";

			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.what = 1006;
				msg.arg1 = code;
				msg.obj = roomName;
				handler.sendMessage(msg);
			}
		} else {
			result = "OnApplyMessageKey 遇到错误\tCode: " + code + "\t";
		}

		VoiceLogger.log(result);
	}

	/**
	 * Code 13 posts 1004, with `roomName` as obj and the downloaded file's ID under "fileId" in
	 * the message data. Failures log the code, path and ID.
	 */
	@Override
	public void OnDownloadFile(int code, String filePath, String fileID) {
		String result = "";

		if (code == 13) {
			result = "DownloadFile 成功\tFile path: " + filePath + "\tFile ID: " + fileID + "\t";
			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.what = 1004;
				msg.arg1 = code;
				msg.obj = roomName;
				Bundle bundle = new Bundle();
				bundle.putString("fileId", fileID);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		} else {
			result = "DownloadFile 失败\tCode: " + code + "\tFile path: " + filePath + "\tFile ID: " + fileID + "\t";
		}

		VoiceLogger.log(result);
	}

	/**
	 * Posts 1009 only when both tests hold: event 30 and `state` 0. For example, event 30 with
	 * `state` -1 is only logged. Every event is logged whether or not it was forwarded.
	 */
	@Override
	public void OnEvent(int eventID, String info) {
		String result = "";

		if (eventID == 30 && state == 0) {
			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.what = 1009;
				msg.arg1 = eventID;
				msg.obj = roomName;
				handler.sendMessage(msg);
			}
		}

		result = "OnEvent: " + "\tEventId: " + eventID + "\t" + "EventInfo: " + info + "\t";

		VoiceLogger.log(result);
	}

	/**
	 * On code 1, message 1000 carries only the code, with no room name in obj.
	 */
	@Override
	public void OnJoinRoom(int code, String roomName, int memberID) {
		String result = "";
		if (code == 1) {
			result = "OnJoinRoom 成功" + "Room name: " + roomName + "\tMember ID: " + memberID + "\t";

			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.what = 1000;
				msg.arg1 = code;
				handler.sendMessage(msg);
			}
		} else {
			result = "OnJoinRoom 遇到问题\t" + "Code: " + code + "\t" + "Room name: " + roomName + "\t";
		}

		VoiceLogger.log(result);
	}

	/**
	 * Reads `speakers` as flat (member, status) pairs. For {5,1,8,0} it logs member 5 with status
	 * 1 and member 8 with status 0. The bound `length - 1` skips an unpaired last entry, and
	 * `count` is only logged.
	 */
	@Override
	public void OnMemberVoice(int[] speakers, int count) {
		String result = "OnMemberVoice: " + "\tCount: " + count + "\t";
		for (int i = 0; i < speakers.length - 1; i = i + 2) {
			result += "Status of member " + speakers[i] + " is: " + speakers[i + 1] + "\t";
		}

		VoiceLogger.log(result);
	}

	@Override
	public void OnMemberVoice(String roomName, int memberID, int status) {
		String result = "OnMemberVoice in multi room: " + "\tRoom name: " + roomName + "\tMemberId: " + memberID + "\tStatus: " + status + "\t";

		VoiceLogger.log(result);
	}

	/**
	 * Logs every result first; only code 21 then posts message 1005 with `roomName`.
	 */
	@Override
	public void OnPlayRecordedFile(int code, String filePath) {
		String result = "OnPlayRecordedFile: " + "\tCode: " + code + "\t" + "File path: " + filePath + "\t";

		VoiceLogger.log(result);

		if (code == 21) {
			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.what = 1005;
				msg.arg1 = code;
				msg.obj = roomName;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Code 6 posts 1001 with the code only.
	 */
	@Override
	public void OnQuitRoom(int code, String roomName) {
		String result = "";
		if (code == 6) {
			result = "OnQuitRoom 成功\tCode: " + code + "\t" + "Room name: " + roomName + "\t";

			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.what = 1001;
				msg.arg1 = code;
				handler.sendMessage(msg);
			}
		} else {
			result = "OnQuitRoom 遇到问题\t" + "Code: " + code + "\tRoom name: " + roomName + "\t";
		}

		VoiceLogger.log(result);
	}

	@Override
	public void OnRecording(char[] enData, int size) {
		VoiceLogger.log("OnRecording\t");
	}

	/**
	 * Code 24 posts 1002 with the code in arg1 and the new role in arg2.
	 */
	@Override
	public void OnRoleChanged(int errorcode, String roomName, int memberId, int role) {
		String result = "OnRoleChanged: " + "\tCode: " + errorcode + "\t" + "RoomName: " + roomName + "\tMemberId: " + memberId +
				"\tRole: " + role + "\t";

		VoiceLogger.log(result);

		if (errorcode == 24) {
			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.what = 1002;
				msg.arg1 = errorcode;
				msg.arg2 = role;
				handler.sendMessage(msg);
			}
		}
	}

	/**
	 * Code 15 posts 1007 with the recognized text under "stt". The failure line ends with a
	 * newline where the others end with a tab.
	 */
	@Override
	public void OnSpeechToText(int code, String fileID, String result) {
		String log = "";
		if (code == 15) {
			log = "OnSpeechToText 成功\tResult: " + result + "\t";

			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.what = 1007;
				msg.arg1 = code;

				Bundle bundle = new Bundle();
				bundle.putString("stt", result);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		} else {
			log = "OnSpeechToText 遇到错误\t" + "Code: " + code + "\tFileID: " + fileID + "\n";
		}

		VoiceLogger.log(log);
	}

	@Override
	public void OnStatusUpdate(int status, String roomName, int memberID) {
		String result = "OnStatusUpdate: " + "\tCode: " + status + "\tRoom name: " + roomName + "\tMember ID: " + memberID + "\t";

		VoiceLogger.log(result);
	}

	/**
	 * Code 18 posts 1008 with the recognized text under "rstt". Failures log both codes and the
	 * voice file path.
	 */
	@Override
	public void OnStreamSpeechToText(int code, int errCode, String result, String filePath) {
		String log = "";
		if (code == 18) {
			log = "OnStreamSpeechToText 成功\tResult: " + result + "\t";

			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.what = 1008;
				msg.arg1 = code;

				Bundle bundle = new Bundle();
				bundle.putString("rstt", result);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		} else {
			log = "OnStreamSpeechToText 遇到错误\t" + "Code: " + code + "\tErrCode: " + errCode + "\tVoicePath: " + filePath + "\t";
		}

		VoiceLogger.log(log);
	}

	/**
	 * Code 11 posts 1003 with `roomName` and the uploaded file's ID under "fileId", the same
	 * layout as the download message.
	 */
	@Override
	public void OnUploadFile(int code, String filePath, String fileID) {
		String result = "";
		if (code == 11) {
			result = "UploadFile 成功\tFile path: " + filePath + "\tFile ID: " + fileID + "\t";

			if (handler != null) {
				Message msg = handler.obtainMessage();
				msg.what = 1003;
				msg.arg1 = code;
				msg.obj = roomName;
				Bundle bundle = new Bundle();
				bundle.putString("fileId", fileID);
				msg.setData(bundle);
				handler.sendMessage(msg);
			}
		} else {
			result = "UploadFile 遇到错误\t" + "Code: " + code + "\tFile path: " + filePath + "\tFile ID: " + fileID + "\t";
		}

		VoiceLogger.log(result);
	}

	public void setRoomName(String roomName) {
		this.roomName = roomName;
	}
	public void setState(int state) {
		this.state = state;
	}

}
