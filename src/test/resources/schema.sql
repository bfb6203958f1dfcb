-- Schema of a document's SOPHiAContent.sqlite: the columns the model mappers read (formats.md §3).
CREATE TABLE sacoentity (id INTEGER PRIMARY KEY, type TEXT, accesscode TEXT, displayname TEXT, identifier TEXT, longdescriptiontext TEXT, shortdescriptiontext TEXT, sorthint INTEGER,
 custom0name TEXT, custom0value TEXT, custom1name TEXT, custom1value TEXT, custom2name TEXT, custom2value TEXT, custom3name TEXT, custom3value TEXT, custom4name TEXT, custom4value TEXT, custom5name TEXT, custom5value TEXT, custom6name TEXT, custom6value TEXT, custom7name TEXT, custom7value TEXT, custom8name TEXT, custom8value TEXT, custom9name TEXT, custom9value TEXT,
 sacoastandardimage_image_id INTEGER, sacolanguage_language_id INTEGER, sacocontainer_parentcontainer_id INTEGER, sacoathumbnailimage_thumbnail_id INTEGER,
 sacocontainer__childordering TEXT, sacocontainer__sortkeypath TEXT, sacocontainer__sacoguidingpresentation_intropresentation_id INTEGER,
 sacocontainer__sacoguidingpresentation_outropresentation_id INTEGER, sacocontainer__sacoaccess_primaryaccessmodule_id INTEGER,
 sacoexhibit__autostartfirstpresentation INTEGER, sacoexhibit__presentationordering TEXT, sacosubject__sacosubject_parentsubject_id INTEGER,
 sacopresentation__autodismiss INTEGER, sacopresentation__autostart INTEGER, sacopresentation__enableui INTEGER, sacopresentation__showprogress INTEGER,
 sacopresentation__sacopresentable_presentable_id INTEGER, sacostandardpresentation__sortkeypathadditional TEXT, sacostandardpresentation__sortkeypathexhibits TEXT,
 sacostandardpresentation__sortkeypathsubjects TEXT, sacostandardpresentation__sacoguidingpresentation_intro_id INTEGER,
 sacostandardpresentation__sacoguidingpresentation_outro_id INTEGER, sacoguidingpresentation__sacolanguage_helplanguage_id INTEGER);
CREATE TABLE sacolanguage (id INTEGER PRIMARY KEY, type TEXT, displayname TEXT, langcode TEXT, localeidentifier TEXT, uistrings TEXT,
 sacoguidingpresentation_helppresentation_id INTEGER, sacoathumbnailimage_thumbnail_id INTEGER);
CREATE TABLE sacoasset (id INTEGER PRIMARY KEY, type TEXT, identifier TEXT, documenturl TEXT, originalurl TEXT, documentbookmark BLOB, originalbookmark BLOB,
 sacoaimage__width INTEGER, sacoaimage__height INTEGER, sacoaimage__iscached INTEGER, sacoaimage__imagedata TEXT, sacoastandardimage__displayname TEXT,
 sacoaattachbundle__sacoattachaccess_attachaccess_id INTEGER, sacoaattachbundle__sacopattach_presentableattach_id INTEGER,
 sacoaweblink__displayname TEXT, sacoaweblink__openexternally INTEGER, sacoaweblink__sacopresentable_presentable_id INTEGER);
CREATE TABLE sacopresentable (id INTEGER PRIMARY KEY, type TEXT, identifier TEXT, sacopresentation_presentation_id INTEGER,
 sacopsingleimage__animated INTEGER, sacopsingleimage__animationduration REAL, sacopsingleimage__animationimageorder TEXT,
 sacopsingleimage__animationrepeatcount INTEGER, sacopsingleimage__sacoaaudiotrack_audiotrack_id INTEGER, sacoptranscription__transcriptiontext TEXT,
 sacopvideo__sacoavideotrack_videotrack_id INTEGER, sacopattach__sacoaattachbundle_attachbundle_id INTEGER, sacopattach__sacoaaudiotrack_audiotrack_id INTEGER);
CREATE TABLE sacoaccess (id INTEGER PRIMARY KEY, type TEXT, displayname TEXT, identifier TEXT, sacoattachaccess__sacoaattachbundle_attachbundle_id INTEGER);
CREATE TABLE sacostandardpresentation_exhibits___sacoexhibit_presentations (sacostandardpresentation_id INTEGER, sacoexhibit_id INTEGER);
CREATE TABLE sacoexhibit_presentations___sacostandardpresentation_exhibits (sacoexhibit_id INTEGER, sacostandardpresentation_id INTEGER);
CREATE TABLE sacoastandardimage_singleimagepresentations___sacopsingleimage_images (sacoastandardimage_id INTEGER, sacopsingleimage_id INTEGER);
CREATE TABLE sacopsingleimage_images___sacoastandardimage_singleimagepresentations (sacopsingleimage_id INTEGER, sacoastandardimage_id INTEGER);
CREATE TABLE sacoadditionalpresentation_standardpresentations___sacostandardpresentation_additionalpresentations (sacoadditionalpresentation_id INTEGER, sacostandardpresentation_id INTEGER);
CREATE TABLE sacostandardpresentation_additionalpresentations___sacoadditionalpresentation_standardpresentations (sacostandardpresentation_id INTEGER, sacoadditionalpresentation_id INTEGER);
CREATE TABLE sacosubject_exhibits___sacoexhibit_subjects (sacosubject_id INTEGER, sacoexhibit_id INTEGER);
CREATE TABLE sacoexhibit_subjects___sacosubject_exhibits (sacoexhibit_id INTEGER, sacosubject_id INTEGER);
CREATE TABLE sacosubject_presentations___sacostandardpresentation_subjects (sacosubject_id INTEGER, sacostandardpresentation_id INTEGER);
CREATE TABLE sacostandardpresentation_subjects___sacosubject_presentations (sacostandardpresentation_id INTEGER, sacosubject_id INTEGER);
CREATE TABLE sacosubject_relatedsubjects___sacosubject_relatedsubjects (sacosubject_id INTEGER, sacosubject_id_reflexive INTEGER);
CREATE TABLE _sophia_model_versions (version TEXT);
INSERT INTO _sophia_model_versions VALUES ('2.0');
CREATE TABLE _sophia_entity_versions (name TEXT, version TEXT);
INSERT INTO _sophia_entity_versions VALUES
('SACOAAttachBundle','82fb2f1ce2778839b52e70d85686bf749a43dab7e6b0d589240336b1420dd19b'),
('SACOAAudioTrack','717d4da8874e328c5d729eaf2977716c9b050be348a62649b4c318b287e70dfc'),
('SACOAImage','0d577ba639bd73bf87d2e8b84f38204fd8967f6bb4fcef5ca2d4934c7f6a31f1'),
('SACOAStandardImage','24e81aa7c87b935ffecce85b5d221400647ff6ebc4f7ad19f650415c6b3f5908'),
('SACOAThumbnailImage','03607b8e8de3cdf787389b4b568be8ba269ed65860b5d42b23aa37cea2aca2a8'),
('SACOAVideoTrack','4a90a85e551a9531760f3aa85df1de98983015ab35d553e90966eb262df22e99'),
('SACOAWeblink','1031fd64777c243db7034a4d0602eb5b3c56414cc392b781edbc27430509cc54'),
('SACOAccess','fe629f30b2d0e9b1ad9185171df35051ae9039a60f56a276d730bc9752214546'),
('SACOAdditionalPresentation','93358fb46e0760195e4655904232e60fd092feaaec6dbcd887c7fbdc224cdb26'),
('SACOAsset','ca9f930ae2ad2e6e2182c1fc43f5589f5ec236e018a8babc82947998e54e03f2'),
('SACOAttachAccess','321665146f8fb96f4f4a878856b14c914769b1b0d2d1765f36659538c7d02bbf'),
('SACOContainer','e76271d8410ec15d23280a35c2e7830f44a1f3d6606e48625429a867d1dfd659'),
('SACOEntity','5004fae54a535e8f9fc9269d0144df3166884180a4f4c46741ee38d41c00b519'),
('SACOExhibit','f616d091bdc9fb75e7c51f1a831f07df610f054cd3edac9a57be662dc1871c7b'),
('SACOExhibitContainer','55dc96b8695f8420cf9f491754e63752813a61c8f8f838421d2414fd33a6cc2b'),
('SACOGuidingPresentation','2ca3e03e6471c24a0ac85732c192cf2150e7693f0f3f0d15807a8d132ab3da58'),
('SACOKeypadAccess','5d9e96aa8ab72ceb3b5765901e9aeba52cd19e9726e4c46dbee14269e41744ab'),
('SACOLanguage','85b328f9a8a8980719f5ae924725ca491d0ac8c88a09b0bd7c437642004291ef'),
('SACOListAccess','987433d4c9bc10521dc84835a4305ed65ca320a59b8ee316fc3b5b393181c74b'),
('SACOPAttach','836e961f20993767a2cecc560b06d4d731b9df0551d8670d074ea94750981c37'),
('SACOPSingleImage','9173ab33f87243e41add54612194c2cff3576bfcf5d350d0d76bdedb3b987099'),
('SACOPTranscription','0ed3ef5c075a0d3abad5753fcd657659b7f498b92332016908eb144a8d91af7a'),
('SACOPVideo','092f75b16d958d2e286d3c26653fd0dbc82fbe67527ff06c82a7a150f2215350'),
('SACOPresentable','76c625fd6d4a4a0f620015c0fb7a3692c3f44df1765f6cfc0a60c91c76b664fa'),
('SACOPresentation','fd04a98cf37a1a177d87c3ff0e3a6ca3b87cfdb747b8ee3b26b77226e9904948'),
('SACOStandardPresentation','1efc82d2693c8009e1c78537a5009e2a678f9337a1cf3e057d1c3106a5e11ec2'),
('SACOSubject','cfd40d4bb3986b7fcd23af42637837b1ee4713ba7a59f9ee2a5357ddef65269e'),
('SACOTourContainer','2713932b080e432e9e691aec37ee106c43351a7007ea7df81e1c4d359fc1b036');
