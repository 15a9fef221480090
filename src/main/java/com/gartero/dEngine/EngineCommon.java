/*
 * Groups two enums: the kinds of collaboration service and the conference session types, each with
 * a NONE constant for the absent state.
 */
package com.gartero.dEngine;

public class EngineCommon
{
    /*
     * Collaboration service state
     */
    public enum COLLABORATION_SERVICE
    {
        COLLABORATION_NONE, COLLABORATION_APPSHARE, COLLABORATION_FILETRANSFER, COLLABORATION_DESKTOPSHARE, COLLABORATION_AUDIOSTREAM, COLLABORATION_VIDEOSTREAM, COLLABORATION_ALBUMSHARE, COLLABORATION_FILESHARE;
    }

    /*
     * Session type
     */
    public enum CONFERENCE_SESSION_TYPE
    {
        CONFERENCE_NONE, CONFERENCE_AUDIO, CONFERENCE_VIDEO;

    }

}
