/*
 * Stand-in for the GCloud Voice SDK's callback interface (the SDK is served by no registry here):
 * the callbacks that the voice service makes.
 */
package com.tencent.gcloud.voice;

public interface IGCloudVoiceNotify {
    void OnApplyMessageKey(int code);

    void OnDownloadFile(int code, String filePath, String fileID);

    void OnEvent(int eventID, String info);

    void OnJoinRoom(int code, String roomName, int memberID);

    void OnMemberVoice(int[] speakers, int count);

    void OnMemberVoice(String roomName, int memberID, int status);

    void OnPlayRecordedFile(int code, String filePath);

    void OnQuitRoom(int code, String roomName);

    void OnRecording(char[] enData, int size);

    void OnRoleChanged(int errorcode, String roomName, int memberId, int role);

    void OnSpeechToText(int code, String fileID, String result);

    void OnStatusUpdate(int status, String roomName, int memberID);

    void OnStreamSpeechToText(int code, int errCode, String result, String filePath);

    void OnUploadFile(int code, String filePath, String fileID);
}
