package com.fenvetro.rtd.example;

import com.sun.jna.Memory;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;
import com.sun.jna.WString;
import com.sun.jna.platform.win32.Advapi32;
import com.sun.jna.platform.win32.WinNT;
import com.sun.jna.ptr.IntByReference;
import com.sun.jna.ptr.LongByReference;
import com.sun.jna.ptr.PointerByReference;
import com.sun.jna.win32.W32APIOptions;

import java.util.Arrays;
import java.util.List;

/**
 * JNA binding to Advapi32 with extra constants, structures and functions; UNICODE_OPTIONS maps
 * strings to the wide-character calls.
 */
public interface SomeAdvapi32 extends Advapi32 {
  public static SomeAdvapi32 INSTANCE = (SomeAdvapi32) Native.loadLibrary("Advapi32", SomeAdvapi32.class,
      W32APIOptions.UNICODE_OPTIONS);

  int READ_CONTROL = 0x00020000;
  int STANDARD_RIGHTS_READ = READ_CONTROL;
  int STANDARD_RIGHTS_WRITE = READ_CONTROL;
  int STANDARD_RIGHTS_EXECUTE = READ_CONTROL;
  int STANDARD_RIGHTS_REQUIRED = 0x000F0000;
  int STANDARD_RIGHTS_ALL = 0x001F0000;
  int GENERIC_READ = 0x80000000;
  int GENERIC_WRITE = 0x40000000;
  int GENERIC_EXECUTE = 0x20000000;
  int GENERIC_ALL = 0x10000000;
  int SYNCHRONIZE = 0x00100000;
  /**
   * Combines required standard rights, SYNCHRONIZE and the nine low specific-rights bits:
   * 0x000F0000 | 0x00100000 | 0x1FF = 0x001F01FF.
   */
  int FILE_ALL_ACCESS = (STANDARD_RIGHTS_REQUIRED | SYNCHRONIZE | 0x1FF);
  int FILE_READ_DATA = ( 0x0001 );    // file & pipe
  int FILE_READ_ATTRIBUTES = ( 0x0080 );  // all
  int FILE_READ_EA = ( 0x0008 ); // file & directory
  int FILE_WRITE_DATA = ( 0x0002 );    // file & pipe
  int FILE_WRITE_ATTRIBUTES = ( 0x0100 );  // all
  int FILE_WRITE_EA = ( 0x0010 );// file & directory
  int FILE_APPEND_DATA = ( 0x0004 );    // file
  int FILE_EXECUTE = ( 0x0020 );    // file
  /**
   * Read, write and execute rights share the same standard-rights bit 0x00020000, so all three
   * generic masks include it.
   */
  int FILE_GENERIC_READ = (STANDARD_RIGHTS_READ |
      FILE_READ_DATA |
      FILE_READ_ATTRIBUTES |
      FILE_READ_EA |
      SYNCHRONIZE);
  int FILE_GENERIC_WRITE = (STANDARD_RIGHTS_WRITE |
      FILE_WRITE_DATA |
      FILE_WRITE_ATTRIBUTES |
      FILE_WRITE_EA |
      FILE_APPEND_DATA |
      SYNCHRONIZE);
  int FILE_GENERIC_EXECUTE = (STANDARD_RIGHTS_EXECUTE |
      FILE_READ_ATTRIBUTES |
      FILE_EXECUTE |
      SYNCHRONIZE);

  int TOKEN_INFORMATION_TokenUser = 1;
  int TOKEN_INFORMATION_TokenGroups = 2;

  static class TRUSTEE extends Structure {
    public Pointer pMultipleTrustee;
    public int multipleTrusteeOperation;
    public int trusteeForm;
    public int trusteeType;
    public Pointer ptstrName;

    /**
     * JNA lays out native memory in exactly this order; it must match the field declarations and
     * the native structure.
     */
    protected List getFieldOrder() {
      return Arrays.asList(new String[]{"pMultipleTrustee", "multipleTrusteeOperation", "trusteeForm",
          "trusteeType", "ptstrName"});
    }
  }

  static class EXPLICIT_ACCESS extends Structure {
    public int grfAccessPermissions;
    public int grfAccessMode;
    public int grfInheritance;
    public TRUSTEE trustee;

    protected List getFieldOrder() {
      return Arrays.asList(new String[]{"grfAccessPermissions", "grfAccessMode", "grfInheritance", "trustee"});
    }
  }

  /**
   * Wraps an EXPLICIT_ACCESS array so SetEntriesInAclW gets one contiguous block; the array must
   * be set before the structure is used, because its length fixes the native size.
   */
  static class EXPLICIT_ACCESS_LIST extends Structure {
    public EXPLICIT_ACCESS eaList[];

    protected List getFieldOrder() {
      return Arrays.asList(new String[]{"eaList"});
    }
  }

  // the structure itself is some weird mix of ACL header and an array of ACEs, size unknown
  // (depends on contents)
  // thankfully, we don't need to peek into those - so we can give the whole mess a blank look,
  // and only tell it about the header
  static class ACL extends Structure {
    public byte AclRevision;
    public byte Sbz1;
    public short AclSize;
    public short AceCount;
    public short Sbz2;
    /**
     * One placeholder byte stands for the variable-length ACE data, so the JNA size covers only
     * the header plus that byte.
     */
    public byte ace[] = new byte[1];

    protected List getFieldOrder() {
      return Arrays.asList(new String[]{"AclRevision", "Sbz1", "AclSize", "AceCount", "Sbz2", "ace"});
    }
  }

  int DACL_SECURITY_INFORMATION = 0x4;
  int LABEL_SECURITY_INFORMATION = 0x10;
  /**
   * GROUP_SECURITY_INFORMATION and OWNER_SECURITY_INFORMATION are single bits and can be combined
   * with the other flags by OR.
   */
  int GROUP_SECURITY_INFORMATION = 2;
  int OWNER_SECURITY_INFORMATION = 1;
  int PROTECTED_DACL_SECURITY_INFORMATION = 0x80000000;
  int PROTECTED_SACL_SECURITY_INFORMATION = 0x40000000;
  int SACL_SECURITY_INFORMATION = 0x8;
  int UNPROTECTED_DACL_SECURITY_INFORMATION = 0x20000000;
  int UNPROTECTED_SACL_SECURITY_INFORMATION = 0x10000000;

  int SE_UNKNOWN_OBJECT_TYPE = 0;
  int SE_FILE_OBJECT = 1;
  int SE_SERVICE = 2;
  int SE_PRINTER = 3;
  int SE_REGISTRY_KEY = 4;
  int SE_LMSHARE = 5;
  int SE_KERNEL_OBJECT = 6;
  int SE_WINDOW_OBJECT = 7;
  int SE_DS_OBJECT = 8;
  int SE_DS_OBJECT_ALL = 9;
  int SE_PROVIDER_DEFINED_OBJECT = 10;
  int SE_WMIGUID_OBJECT = 11;
  int SE_REGISTRY_WOW64_32KEY = 12;

  int ERROR_SUCCESS = 0;

  /**
   * The LUID structure represents a locally unique identifier (LUID).
   */
  public static class LUID extends Structure {
    public int lowPart;
    public int highPart;

    protected List getFieldOrder() {
      return Arrays.asList(new String[]{"lowPart", "highPart"});
    }
  }

  /**
   * TOKEN_GROUPS structure with space for up to 255 groups.
   */
  static class TOKEN_GROUPS extends TOKEN_INFORMATION {
    public int groupCount;
    public SID_AND_ATTRIBUTES groups[] = new SID_AND_ATTRIBUTES[255];

    protected List getFieldOrder() {
      return Arrays.asList(new String[]{"groupCount", "groups"});
    }
  }

  /**
   * Common base type, so GetTokenInformation accepts either TOKEN_USER or TOKEN_GROUPS.
   */
  abstract class TOKEN_INFORMATION extends Structure {}

  /**
   * SID_AND_ATTRIBUTES structure represents a security identifier (SID) and its attributes.
   * SIDs are used to uniquely identify users or groups.
   */
  class SID_AND_ATTRIBUTES extends Structure {
    public Pointer sid;
    public int attributes;

    protected List getFieldOrder() {
      return Arrays.asList(new String[]{"sid", "attributes"});
    }
  }

  /**
   * TOKEN_USER structure represents the access token associated with a user.
   */
  class TOKEN_USER extends TOKEN_INFORMATION {
    /**
     * The nested struct is initialized inline so it sits within the parent's memory.
     */
    public SID_AND_ATTRIBUTES user = new SID_AND_ATTRIBUTES();

    protected List getFieldOrder() {
      return Arrays.asList(new String[]{"user"});
    }
  }

  /**
   * LUID_AND_ATTRIBUTES structure represents a locally unique identifier (LUID)
   * and its attributes.
   */
  public static class LUID_AND_ATTRIBUTES extends Structure {
    public LUID luid = new LUID();
    public int attributes;

    protected List getFieldOrder() {
      return Arrays.asList(new String[]{"luid", "attributes"});
    }
  }

  int SID_NAME_USE_SidTypeUser = 1;
  int SID_NAME_USE_SidTypeGroup = 2;
  int SID_NAME_USE_SidTypeAlias = 4;
  int SID_NAME_USE_SidTypeWellKnownGroup = 5;

  /**
   * The SID_IDENTIFIER_AUTHORITY structure represents the top-level authority of a security
   * identifier (SID).
   */
  public static class SID_IDENTIFIER_AUTHORITY extends Structure {
    /**
     * The ByReference subclass is the form AllocateAndInitializeSid expects, passed as a pointer.
     */
    public static class ByReference extends SID_IDENTIFIER_AUTHORITY implements Structure.ByReference {}

    public byte[] value = new byte[6];

    protected List getFieldOrder() {
      return Arrays.asList(new String[]{"value"});
    }
  }

  /**
   * Sets the inherited value to the world authority; as a ByReference it can be passed to
   * AllocateAndInitializeSid.
   */
  public static class SECURITY_WORLD_SID_AUTHORITY extends SID_IDENTIFIER_AUTHORITY.ByReference {
    {
      value =
        new byte[] {
            0, 0, 0, 0, 0, 1
        };
    }
  }

  /**
   * Values of the SID_NAME_USE enumeration.
   */
  interface SID_NAME_USE {
    int SidTypeUser = 1;
    int SidTypeGroup = 2;
    int SidTypeDomain = 3;
    int SidTypeAlias = 4;
    int SidTypeWellKnownGroup = 5;
    int SidTypeDeletedAccount = 6;
    int SidTypeInvalid = 7;
    int SidTypeUnknown = 8;
    int SidTypeComputer = 9;
    int SidTypeLabel = 10;
  }

  int SE_PRIVILEGE_ENABLED = 0x00000002;
  int SE_PRIVILEGE_REMOVED = 0x00000004;
  int TOKEN_QUERY = 8;
  int TOKEN_ADJUST_PRIVILEGES = 32;

  int TOKEN_ADJUST_GROUPS = 0x0040;
  int TOKEN_ADJUST_DEFAULT = 0x0080;
  int TOKEN_DUPLICATE = 2;
  int TOKEN_IMPERSONATE = 4;
  int TOKEN_READ = (STANDARD_RIGHTS_READ | TOKEN_QUERY);
  int TOKEN_WRITE = (STANDARD_RIGHTS_WRITE | TOKEN_ADJUST_PRIVILEGES | TOKEN_ADJUST_GROUPS
      | TOKEN_ADJUST_DEFAULT);

  /**
   * The LookupPrivilegeValue function retrieves the locally unique identifier (LUID)
   * used on a specified system to locally represent the specified privilege name.
   */
  boolean LookupPrivilegeValueW(
      WString systemName,
      WString privName,
      LUID luid);

  boolean GetTokenInformation(
      WinNT.HANDLE hToken,
      int TokenInformationClass,
      TOKEN_INFORMATION TokenInformation,
      int TokenInformationLength,
      IntByReference ReturnLength);

  boolean LookupAccountSidW(
      WString systemName,
      Pointer sid,
      Memory name,
      IntByReference nameSize,
      Memory domainName,
      IntByReference domainSize,
      IntByReference use);

  boolean LookupAccountNameW(
      WString systemName,
      WString accName,
      Pointer sid,
      IntByReference sidSize,
      Pointer domainName,
      IntByReference domainSize,
      IntByReference use);

  boolean IsValidSid(
      Pointer pSid);

  boolean GetUserNameW(
      char[] userName,
      IntByReference nameLength);

  boolean AdjustTokenPrivileges(
      WinNT.HANDLE TokenHandle,
      boolean DisableAllPrivileges,
      TOKEN_PRIVILEGES NewState,
      int BufferLength,
      TOKEN_PRIVILEGES PreviousState,
      IntByReference ReturnLength);

  public class TOKEN_PRIVILEGES extends Structure {
  // the usual problem: field that's supposed to be an array is replaced by one element
    public int privilegeCount;
    /**
     * Has room for exactly one LUID_AND_ATTRIBUTES, so privilegeCount must not be greater than 1
     * when this is passed to AdjustTokenPrivileges.
     */
    public LUID_AND_ATTRIBUTES[] privileges = {new LUID_AND_ATTRIBUTES()};

    protected List getFieldOrder() {
      return Arrays.asList(new String[]{"privilegeCount", "privileges"});
    }
  }

  int SECURITY_NULL_RID = 0;
  int SECURITY_WORLD_RID = 0;
  int SECURITY_LOCAL_RID = 0;

  /**
   * Returns a Win32 error code; ERROR_SUCCESS (0) means success, as with GetNamedSecurityInfoW and
   * SetEntriesInAclW.
   */
  int SetNamedSecurityInfoW(
      WString objectName,
      int objectType,
      int securityInfo,
      Pointer psidOwner,
      Pointer psidGroup,
      Pointer pDacl,
      Pointer pSacl);

  /**
   * Each PointerByReference gets a pointer to native memory; the owner, group and ACL pointers
   * point inside the returned security descriptor.
   */
  int GetNamedSecurityInfoW(
      WString pObjectName,
      int ObjectType,
      int SecurityInfo,
      PointerByReference ppsidOwner,
      PointerByReference ppsidGroup,
      PointerByReference ppDacl,
      PointerByReference ppSacl,
      PointerByReference ppSecurityDescriptor);

  /**
   * cCountOfExplicitEntries must match the length of eaList in the list structure.
   */
  int SetEntriesInAclW(
      int cCountOfExplicitEntries,
      EXPLICIT_ACCESS_LIST pListOfExplicitEntries,
      Pointer OldAcl,
      PointerByReference NewAcl);

  /**
   * The AllocateAndInitializeSid function allocates and initializes a security identifier (SID)
   * with up to eight subauthorities.
   */
  boolean AllocateAndInitializeSid(
      SID_IDENTIFIER_AUTHORITY.ByReference pIdentifierAuthority,
      byte nSubAuthorityCount,
      int nSubAuthority0,
      int nSubAuthority1,
      int nSubAuthority2,
      int nSubAuthority3,
      int nSubAuthority4,
      int nSubAuthority5,
      int nSubAuthority6,
      int nSubAuthority7,
      final WinNT.PSIDByReference pSid);

  /**
   * The GetEffectiveRightsFromAcl function retrieves the effective access rights
   * that an access control list (ACL) grants to a specified trustee.
   *
   * @return If the function succeeds, the return value is ERROR_SUCCESS.
   */
  int GetEffectiveRightsFromAclW(
      ACL pacl,
      TRUSTEE pTrustee,
      IntByReference pAccessRights);

  boolean IsValidAcl(
      Pointer pAcl);

  /**
   * The GetExplicitEntriesFromAcl function retrieves a list of the explicit access control entries
   * (ACEs) from an access control list (ACL).
   */
  int GetExplicitEntriesFromAclW(
      Pointer pacl, // PACL
      LongByReference pcCountOfExplicitEntries,
      PointerByReference pListOfExplicitEntries);

  /**
   * The EqualSid function determines if two security identifier (SIDs) are equivalent.
   *
   * @return true if equal, false otherwise
   */
  boolean EqualSid(Pointer pSid1, Pointer pSid2);

  /**
   * The FreeSid function frees a security identifier (SID) previously allocated by using
   * the AllocateAndInitializeSid function.
   * @param pSid A pointer to the SID to free
   */
  void FreeSid(WinNT.PSID pSid);

  /**
   * The CheckTokenMembership function determines whether a specified security identifier (SID)
   * is enabled in an access token.
   */
  boolean CheckTokenMembership(Pointer token, WinNT.PSID sid, IntByReference isMember);

}
