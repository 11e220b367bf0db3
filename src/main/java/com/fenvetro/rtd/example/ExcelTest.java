/*
 * Prints the Excel version and throttle interval through the ExcelHelper singleton. It then sets
 * the interval to 151 and prints both the setter's return value and the interval read back, so the
 * two can be compared.
 */
package com.fenvetro.rtd.example;

import com.fenvetro.excel.ExcelHelper;
import com.fenvetro.excel.ExcelNotFoundException;
import com.fenvetro.rtd.NativeApiNotAvailable;

public class ExcelTest {

    public static void main(String[] args) throws ExcelNotFoundException, NativeApiNotAvailable {
        ExcelHelper excelHelper = ExcelHelper.getInstance();
        System.out.println("excel version = " + excelHelper.getExcelVersion());
        System.out.println("excel throttle interval = " + excelHelper.getExcelThrottleInterval());
        System.out.println("set internval = " + excelHelper.setExcelThrottleInterval(151));
        System.out.println("excel throttle interval = " + excelHelper.getExcelThrottleInterval());
    }

}
