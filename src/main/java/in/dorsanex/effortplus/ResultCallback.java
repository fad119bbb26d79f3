/*
 * Callback that hands back a CheckInOutContinueOptionsDto together with a selected-option string
 * and a boolean flag.
 */
package in.dorsanex.effortplus;

import in.dorsanex.effortplus.model.CheckInOutContinueOptionsDto;

public interface ResultCallback {
    void onResult(CheckInOutContinueOptionsDto checkInOutContinueOptionsDto, String checkInOutSelectedOption, boolean checkInOutUserSelection);
}
