// Stands in for dcm4che-core, which the registries here do not serve.
package org.dcm4che3.data;

/** Data element tags (group in the high 16 bits, element in the low), numbers from PS3.6. */
public final class Tag {
  public static final int FileMetaInformationGroupLength = 0x00020000;
  public static final int FileMetaInformationVersion = 0x00020001;
  public static final int MediaStorageSOPClassUID = 0x00020002;
  public static final int MediaStorageSOPInstanceUID = 0x00020003;
  public static final int TransferSyntaxUID = 0x00020010;
  public static final int ImplementationClassUID = 0x00020012;
  public static final int FileSetID = 0x00041130;
  public static final int OffsetOfTheFirstDirectoryRecordOfTheRootDirectoryEntity = 0x00041200;
  public static final int OffsetOfTheLastDirectoryRecordOfTheRootDirectoryEntity = 0x00041202;
  public static final int FileSetConsistencyFlag = 0x00041212;
  public static final int DirectoryRecordSequence = 0x00041220;
  public static final int OffsetOfTheNextDirectoryRecord = 0x00041400;
  public static final int RecordInUseFlag = 0x00041410;
  public static final int OffsetOfReferencedLowerLevelDirectoryEntity = 0x00041420;
  public static final int DirectoryRecordType = 0x00041430;
  public static final int ReferencedFileID = 0x00041500;
  public static final int ReferencedSOPClassUIDInFile = 0x00041510;
  public static final int ReferencedSOPInstanceUIDInFile = 0x00041511;
  public static final int ReferencedTransferSyntaxUIDInFile = 0x00041512;
  public static final int SpecificCharacterSet = 0x00080005;
  public static final int SOPClassUID = 0x00080016;
  public static final int SOPInstanceUID = 0x00080018;
  public static final int StudyDate = 0x00080020;
  public static final int SeriesDate = 0x00080021;
  public static final int AcquisitionDate = 0x00080022;
  public static final int ContentDate = 0x00080023;
  public static final int StudyTime = 0x00080030;
  public static final int ContentTime = 0x00080033;
  public static final int AccessionNumber = 0x00080050;
  public static final int Modality = 0x00080060;
  public static final int InstitutionName = 0x00080080;
  public static final int InstitutionAddress = 0x00080081;
  public static final int ReferringPhysicianName = 0x00080090;
  public static final int StudyDescription = 0x00081030;
  public static final int SeriesDescription = 0x0008103E;
  public static final int PerformingPhysicianName = 0x00081050;
  public static final int OperatorsName = 0x00081070;
  public static final int ReferencedSeriesSequence = 0x00081115;
  public static final int ReferencedImageSequence = 0x00081140;
  public static final int ReferencedSOPInstanceUID = 0x00081155;
  public static final int PatientName = 0x00100010;
  public static final int PatientID = 0x00100020;
  public static final int IssuerOfPatientID = 0x00100021;
  public static final int IssuerOfPatientIDQualifiersSequence = 0x00100024;
  public static final int PatientBirthDate = 0x00100030;
  public static final int PatientSex = 0x00100040;
  public static final int OtherPatientIDs = 0x00101000;
  public static final int OtherPatientNames = 0x00101001;
  public static final int PatientAge = 0x00101010;
  public static final int PatientIdentityRemoved = 0x00120062;
  public static final int DeidentificationMethod = 0x00120063;
  public static final int StudyInstanceUID = 0x0020000D;
  public static final int SeriesInstanceUID = 0x0020000E;
  public static final int StudyID = 0x00200010;
  public static final int SeriesNumber = 0x00200011;
  public static final int InstanceNumber = 0x00200013;
  public static final int SamplesPerPixel = 0x00280002;
  public static final int PhotometricInterpretation = 0x00280004;
  public static final int NumberOfFrames = 0x00280008;
  public static final int Rows = 0x00280010;
  public static final int Columns = 0x00280011;
  public static final int BitsAllocated = 0x00280100;
  public static final int UniversalEntityID = 0x00400032;
  public static final int UniversalEntityIDType = 0x00400033;
  public static final int ContentLabel = 0x00700080;
  public static final int PresentationCreationDate = 0x00700082;
  public static final int PresentationCreationTime = 0x00700083;
  public static final int PixelData = 0x7FE00010;
  public static final int Item = 0xFFFEE000;
  public static final int ItemDelimitationItem = 0xFFFEE00D;
  public static final int SequenceDelimitationItem = 0xFFFEE0DD;

  private Tag() {}
}
