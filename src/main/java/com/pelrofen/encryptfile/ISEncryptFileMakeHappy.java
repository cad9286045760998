/*
 * Declares two native methods, MakeEncryptionHappy and MakeEncryptionUnHappy, alongside private
 * helpers that read Android system properties by running getprop and check whether either CPU ABI
 * property is x86.
 */
package com.pelrofen.encryptfile;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

public class ISEncryptFileMakeHappy
{
    /**
     * 检测系统属性
     *
     * @param propName 属性名
     * @return 属性值，出错时为null
     */
    private static String getSystemProperty(String propName)
    {
        String line;
        BufferedReader input = null;
        try
        {
            java.lang.Process p = Runtime.getRuntime().exec("getprop " + propName);
            input = new BufferedReader(new InputStreamReader(p.getInputStream()), 1024);
            // Only the first output line is kept, and it is null when getprop printed nothing.
            line = input.readLine();
            input.close();
        }
        catch (IOException ex)
        {
            ex.printStackTrace();
            return null;
        } finally
        {
            try
            {
                if (input != null) input.close();
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
        return line;
    }

    private static boolean isCpuArchX86()
    {
        final String CPU_ABI = "ro.product.cpu.abi";
        final String CPU_ABI2 = "ro.product.cpu.abi2";
        String abi = getSystemProperty(CPU_ABI);
        String abi2 = getSystemProperty(CPU_ABI2);
        // Either the primary or the secondary ABI property can match. A property that could not be
        // read comes back null and simply does not match.
        if ((abi != null && abi.equalsIgnoreCase("x86"))
                || (abi2 != null && abi2.equalsIgnoreCase("x86"))
                )
        {
            return true;
        }
        return false;
    }

    public static native boolean MakeEncryptionHappy();

    public static native boolean MakeEncryptionUnHappy();

}
