/*
 * Names the steps of a card session as enum constants: idle and card presence, reading and writing
 * the user ID, user name and template data with their field lengths, sending fingerprint enroll
 * and verify commands, erasing, and an error state. Many steps have a paired in-progress constant.
 */
package app.card;

public enum CardState {

    Card_Idle,
    Card_Presense,
    Card_User_ID_Field_Length_Read,
    Card_User_ID_Field_Length_Read_in_Progress,
    Card_Read,
    Card_User_ID_Read_in_Progress,
    Card_Write,
    Card_User_ID_Write_in_Progress,
    Card_User_Name_Field_Length_Read,
    Card_User_Name_Field_Length_Read_in_Progress,
    Card_User_Name_Read,
    Card_User_Name_Read_in_Progress,
    Card_User_Name_Write,
    Card_User_Name_Write_in_Progress,
    Card_Template_Data_Field_Length_Read,
    Card_Template_Data_Field_Length_Read_in_Progress,
    Card_Template_Data_Read,
    Card_Template_Data_Read_in_Progress,
    Card_Template_Data_Write,
    Card_Template_Data_Write_in_Progress,
    Send_FP_Enroll_Command,
    Send_FP_Verify_Command,
    Card_Erase,

    /**
     * Creating and selecting the MF and the EFs, plus writing the user ID and user name field
     * lengths.
     */
    Create_MF,
    Create_MF_in_Progress,
    Select_MF,
    Select_MF_in_Progress,
    Create_EF,
    Create_EF_User_ID_in_Progress,
    Select_EF,
    Select_EF_User_ID_in_Progress,
    Create_EF_User_Name,
    Create_EF_User_Name_in_Progress,
    Select_EF_User_Name,
    Select_EF_User_Name_in_Progress,
    Card_User_ID_Field_Length_Write,
    Card_User_ID_Field_Length_Write_in_Progress,
    Card_User_Name_Field_Length_Write,
    Card_User_Name_Field_Length_Write_in_Progress,
    Card_Error,
    Card_CPU_APDU

    }
