/*
 * Turns a six-digit code into an 18-character hex string that carries the local time-zone hour
 * offset, day, month and year, and turns such a string back into the six digits. Encrypt splits
 * the code into two three-digit halves, shifts the first half by the day of the month, and packs
 * both halves between the date fields. Decrypt cuts the same fixed positions and undoes the shift
 * using the day stored in the string itself, so a string decodes correctly on any day. main runs
 * one round trip on a line read from the console.
 */
package com.velmetia.services;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Simple encrypter/decrypter used to divine codes
 */
public final class NSLGCrypto
{

    /**
     * Returns "" when base is not exactly six characters or a half is not a number; null input
     * also gives "" because base.length() fails inside the try.
     */
    public static String Encrypt(String base)
    {
        String result = "";

        try
        {

            if(base.length() != 6) return result;

            //Get local date values
            GregorianCalendar cal = (GregorianCalendar)GregorianCalendar.getInstance(TimeZone.getDefault());
            // Whole hours of the zone's offset from UTC, with the sign dropped: +02:00 gives
            // 7200000 / 1000 / 60 / 60 = 2, printed as "02".
            int timeOffset = Math.abs((cal.get(Calendar.ZONE_OFFSET) / 1000) / 60) / 60;
            int dayOfMonth = cal.get(Calendar.DAY_OF_MONTH);
            int year = cal.get(Calendar.YEAR);
            // Calendar.MONTH counts from zero, so this field holds 0 to 11.
            int month = cal.get(Calendar.MONTH);
            String hexTimeOffset = String.format("%02X", timeOffset);
            String hexDayOfMonth = String.format("%02X", dayOfMonth);
            String hexMonth = String.format("%02X", month);
            String hexYear = String.format("%02X", (year - 2000));
            String preDefine  = String.format("%02X", 20);
            String first = base.substring(0, 3);
            String second = base.substring(3);

            //first half is offset by the day of month
            short op1 = Short.parseShort(first);
            op1 += dayOfMonth;

            short op2 = Short.parseShort(second);

            // The layout in order is 2 offset, 4 op1, 2 year, 2 day, 2 fixed "14" (20 in hex), 4
            // op2 and 2 month, 18 characters in all; with base 123456 on day 15, op1 is 123 + 15 =
            // 138, giving 008A, and op2 is 456, giving 01C8.
            result = hexTimeOffset + String.format("%04X", op1) + hexYear + hexDayOfMonth + preDefine + String.format("%04X", op2) + hexMonth;

        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

        return result;
    }

    public static String Decrypt(String base)
    {
        String result = "";
        try {

            // Any length other than the 18 characters Encrypt produces gives ""; a non-hex segment
            // or an operand above 7FFF also ends in "" through the catch.
            if(base.length() != 18) return result;

            //first segment 2 hex bytes
            String timeOffsetSeg = base.substring(0, 2);

            //next segment 4 bytes
            String firstSeg = base.substring(2, 6);

            //next segment 2 bytes
            String yearSeg = base.substring(6, 8);
            String dayOfMonthSeg = base.substring(8, 10);

            //next segment 2 bytes
            String preDefineSeg = base.substring(10, 12);

            //next segment 4 bytes
            String secondSeg = base.substring(12, 16);

            //last segment 2 bytes
            String monthSeg = base.substring(16);

            //put together the final result
            int month = Integer.parseInt(monthSeg, 16);
            int dayOfMonth = Integer.parseInt(dayOfMonthSeg, 16);

            int year = Integer.parseInt(yearSeg, 16);
            int timeOffset = Integer.parseInt(timeOffsetSeg, 16);
            short op2 = Short.parseShort(secondSeg, 16);

            short op1 = Short.parseShort(firstSeg, 16);
            // The result depends only on the two operand fields and the day field: 008A is 138,
            // and 138 minus day 15 gives 123.
            op1 -= dayOfMonth;

            // %03d restores leading zeros, so a half of 007 round-trips as 007 rather than 7.
            result = String.format("%03d", op1);
            result += String.format("%03d", op2 );

        }
        catch (Exception e)
        {
           e.printStackTrace();
        }

       return result;
    }

    public static void main(String[] args)
    {
        try
        {
            System.out.println("Please enter a 6 digit code...");
            BufferedReader br = new BufferedReader(new InputStreamReader(System.in));
            String base = br.readLine();
            System.out.println("Example base is " + base);

            String encrypted = Encrypt(base);
            System.out.println("Encrypted: " + encrypted);

            String decrypted = Decrypt(encrypted);
            System.out.println("Decrypted: " + decrypted);

            // Reports whether the decoded text equals the typed input exactly.
            if(decrypted.compareTo(base) == 0)
            {
                System.out.println("Samples match!");
            }
            else
            {
                System.out.println("Samples don't match");
            }
        }
        catch( Exception ex)
        {
            //ignore
        }

    }
}
