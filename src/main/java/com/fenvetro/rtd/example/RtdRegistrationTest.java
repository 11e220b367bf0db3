/*
 * Describes the RTD COM service by ProgID, class GUID, typelib GUID, two numbers and the 32-bit
 * and 64-bit DLL files. It then asks the RtdServiceUtils singleton whether the registration on
 * this machine is valid and prints the answer.
 */
package com.fenvetro.rtd.example;

import com.fenvetro.rtd.NativeApiNotAvailable;
import com.fenvetro.rtd.NativeCallException;
import com.fenvetro.rtd.RtdServiceUtils;

import java.io.File;

public class RtdRegistrationTest {

    public static final String RTD_COM_SERVER_NAME = "Pipes.RTD";
    public static final String RTD_COM_SERVER_GUID = "{CCB03EEE-1C68-4214-9FDB-83C607656DF2}";
    public static final String RTD_COM_TYPELIB_GUID = "{67005D54-590D-488c-BDD4-38F1547EBE7A}";
    public static final String RTD_COM_SERVER_PATH = "D:\\Work\\liquid\\data\\.\\jars\\RTDService.dll";
    public static final String RTD_COM_SERVER64_PATH = "D:\\Temp\\rtd x64\\RTDService_x64.dll";

    public static void main(String[] args) throws NativeApiNotAvailable, NativeCallException {
        File library = new File(RTD_COM_SERVER_PATH);
        File library64 = new File(RTD_COM_SERVER64_PATH);
        // The 32-bit library file is passed both before and after the 64-bit one.
        RtdServiceUtils.RtdServiceInfo service =
                new RtdServiceUtils.RtdServiceInfo(RTD_COM_SERVER_NAME, RTD_COM_SERVER_GUID, RTD_COM_TYPELIB_GUID,
                        1,0, library, library64, library);
        RtdServiceUtils utils = RtdServiceUtils.getInstance();
        if (utils.isServiceRegistrationValid(service))
            System.out.println("Registration is valid");
        else
            System.out.println("Registration is not valid");
    }
}
