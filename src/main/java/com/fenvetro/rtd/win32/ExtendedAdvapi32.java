/*
 * Extends the JNA binding for Advapi32 with Windows security constants and token and SID
 * functions. A SID is built by wrapping a six-byte authority in PSID_IDENTIFIER_AUTHORITY and
 * passing it, with sub-authority values, to AllocateAndInitializeSid. It can then be compared with
 * EqualSid, or tested against a token from OpenProcessToken through CheckTokenMembership. Each SID
 * from AllocateAndInitializeSid must be released with FreeSid once it is no longer needed.
 */
package com.fenvetro.rtd.win32;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.win32.W32APIOptions;

public interface ExtendedAdvapi32 extends Advapi32 {

    /**
     * Interface fields are implicitly static and final, so this one proxy is shared by every
     * caller; UNICODE_OPTIONS maps calls to the wide-character W variants of the functions.
     */
    public static ExtendedAdvapi32 INSTANCE =
        (ExtendedAdvapi32) Native.loadLibrary("Advapi32", ExtendedAdvapi32.class, W32APIOptions.UNICODE_OPTIONS);

    //from WinNT.h
    public static final int SECURITY_BUILTIN_DOMAIN_RID = 0x00000020;
    public static final int DOMAIN_ALIAS_RID_ADMINS     = 0x00000220;

    public static final int READ_CONTROL = 0x00020000;

    public static final int STANDARD_RIGHTS_READ     = (READ_CONTROL);
    public static final int STANDARD_RIGHTS_WRITE    = (READ_CONTROL);
    public static final int STANDARD_RIGHTS_EXECUTE    = (READ_CONTROL);

    public static final int STANDARD_RIGHTS_REQUIRED = (0x000F0000);
    public static final int STANDARD_RIGHTS_ALL      = (0x001F0000);

    /**
     * The top bit makes this a negative Java int, but the 32-bit pattern passed to Windows is
     * unchanged.
     */
    public static final int GENERIC_READ    = 0x80000000;
    public static final int GENERIC_WRITE   = 0x40000000;
    public static final int GENERIC_EXECUTE = 0x20000000;
    public static final int GENERIC_ALL     = 0x10000000;

    public static final int SYNCHRONIZE = 0x00100000;

    /**
     * Combines to 0x000F0000 | 0x00100000 | 0x1FF = 0x001F01FF.
     */
    public static final int FILE_ALL_ACCESS = (STANDARD_RIGHTS_REQUIRED | SYNCHRONIZE | 0x1FF);

    public static final int FILE_READ_DATA        = ( 0x0001 );
    public static final int FILE_READ_ATTRIBUTES  = ( 0x0080 );
    public static final int FILE_READ_EA        = ( 0x0008 );


    public static final int FILE_WRITE_DATA      = ( 0x0002 );
    public static final int FILE_WRITE_ATTRIBUTES   = ( 0x0100 );
    public static final int FILE_WRITE_EA      = ( 0x0010 );
    public static final int FILE_APPEND_DATA      = ( 0x0004 );

    public static final int FILE_EXECUTE        = ( 0x0020 );

    /**
     * Combines to 0x00020000 | 0x1 | 0x80 | 0x8 | 0x00100000 = 0x00120089.
     */
    public static final int FILE_GENERIC_READ =  (STANDARD_RIGHTS_READ        |
                                                            FILE_READ_DATA        |
                                                            FILE_READ_ATTRIBUTES    |
                                                            FILE_READ_EA        |
                                                            SYNCHRONIZE);


    /**
     * Combines to 0x00120116.
     */
    public static final int FILE_GENERIC_WRITE =  (STANDARD_RIGHTS_WRITE        |
                                                            FILE_WRITE_DATA        |
                                                            FILE_WRITE_ATTRIBUTES    |
                                                            FILE_WRITE_EA        |
                                                            FILE_APPEND_DATA    |
                                                            SYNCHRONIZE);


    /**
     * Combines to 0x001200A0.
     */
    public static final int FILE_GENERIC_EXECUTE =  (STANDARD_RIGHTS_EXECUTE        |
                                                            FILE_READ_ATTRIBUTES    |
                                                            FILE_EXECUTE        |
                                                            SYNCHRONIZE);

    public static final int TOKEN_INFORMATION_TokenUser = 1;
    public static final int TOKEN_INFORMATION_TokenGroups = 2;

    public static final int SID_NAME_USE_SidTypeUser = 1;
    public static final int SID_NAME_USE_SidTypeGroup = 2;
    public static final int SID_NAME_USE_SidTypeAlias = 4;
    public static final int SID_NAME_USE_SidTypeWellKnownGroup = 5;

    public static final int TOKEN_QUERY = 0x0008;
    public static final int TOKEN_ADJUST_PRIVILEGES = 0x0020;
    public static final int TOKEN_ADJUST_GROUPS = 0x0040;
    public static final int TOKEN_ADJUST_DEFAULT = 0x0080;
    public static final int TOKEN_DUPLICATE = 0x0002;
    public static final int TOKEN_IMPERSONATE = 0x0004;
    /**
     * Combines to 0x00020008, enough for CheckTokenMembership queries on the token.
     */
    public static final int	TOKEN_READ = (STANDARD_RIGHTS_READ	| TOKEN_QUERY);

    public static final int TOKEN_WRITE = (STANDARD_RIGHTS_WRITE	| TOKEN_ADJUST_PRIVILEGES	| TOKEN_ADJUST_GROUPS	| TOKEN_ADJUST_DEFAULT);

    public static final int ERROR_SUCCESS = 0x0000;

    public static final byte[] SECURITY_WORLD_SID_AUTHORITY = new byte[] {
            0, 0, 0, 0, 0, 1};

    public static final byte[] SECURITY_NT_AUTHORITY = new byte[] {
            0, 0, 0, 0, 0,  5};

    /**
     * Copies the given authority bytes into native memory so a pointer to them can be passed to
     * AllocateAndInitializeSid.
     */
    public static class PSID_IDENTIFIER_AUTHORITY extends Memory {

        public PSID_IDENTIFIER_AUTHORITY(byte[] authority) {
            super(authority.length);
            write(0, authority, 0, authority.length);
        }

        public byte[] getBytes() {
            // Reads a fixed six bytes, the size of a SID identifier authority, whatever length the
            // constructor was given.
            return getByteArray(0, 6);
        }
    }

    /**
     * nSubAuthorityCount says how many of the eight sub-authority arguments are used, and the rest
     * are ignored; the new SID is returned through pSid.
     */
    boolean AllocateAndInitializeSid(
        PSID_IDENTIFIER_AUTHORITY pIdentifierAuthority,
        byte nSubAuthorityCount,
        int nSubAuthority0,
        int nSubAuthority1,
        int nSubAuthority2,
        int nSubAuthority3,
        int nSubAuthority4,
        int nSubAuthority5,
        int nSubAuthority6,
        int nSubAuthority7,
        WinNT.PSIDByReference pSid);

    void FreeSid(WinNT.PSID pSid);

    /**
     * IsMember receives a nonzero BOOL (four bytes) when the SID is enabled in the token; the
     * boolean result only reports whether the call succeeded.
     */
    boolean CheckTokenMembership(
        WinNT.HANDLE TokenHandle,
        WinNT.PSID SidToCheck,
        IntByReference IsMember);

    /**
     * On success the returned token handle must later be closed with CloseHandle.
     */
    boolean OpenProcessToken(
        WinNT.HANDLE ProcessHandle,
        int DesiredAccess, WinNT.HANDLEByReference TokenHandle);

    boolean EqualSid(WinNT.PSID pSid1, WinNT.PSID pSid2);

}
