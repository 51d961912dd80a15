-- Schema of assets/CSA_database.db, copied by DatabaseHelper on first start.
-- Column names are case-exact (cursor lookups are case-sensitive); every column is typed.


CREATE TABLE Accounts (
    accountId INTEGER PRIMARY KEY,
    email TEXT,
    firstName TEXT,
    lastName TEXT,
    fontSize INTEGER,
    fontColor TEXT,
    backgroundColor TEXT,
    pageView INTEGER,
    accessToken TEXT,
    lastSync TEXT,
    accountApplicationId INTEGER,
    passwordHash TEXT,
    lockScreen INTEGER,
    referenceMapWidth INTEGER,
    tableOfContentWidth INTEGER,
    searchResultWidth INTEGER
);

CREATE TABLE Books (
    booksId INTEGER PRIMARY KEY,
    productId INTEGER,
    title TEXT,
    author TEXT,
    cover TEXT,
    version TEXT,
    publisher TEXT,
    descriptionBook TEXT,
    parent TEXT,
    bookVersion TEXT,
    fileSize INTEGER,
    datePurchased TEXT,
    downloaded INTEGER,
    url TEXT,
    bookIdentifier TEXT,
    locked TEXT,
    new TEXT,
    featured TEXT,
    isInMyBooks TEXT,
    contentOpfPath TEXT,
    manifestElementContent TEXT,
    spineContent TEXT,
    tableOfContentEpub3 TEXT,
    tableOfContentHtml TEXT,
    lastHistoryActivityDate TEXT
);

CREATE TABLE AccountBooks (
    book INTEGER,
    account INTEGER,
    accountApplicationId INTEGER,
    isDownloaded INTEGER,
    accountCodeId INTEGER,
    dateAddedToMyBooks TEXT,
    lastHistoryActivityDate TEXT,
    startDate TEXT,
    endDate TEXT,
    expiredSeen INTEGER,
    renewedAfterExpire INTEGER,
    downloadCount INTEGER
);

CREATE TABLE Markings (
    markingsId INTEGER PRIMARY KEY,
    syncGuid TEXT,
    groupId TEXT,
    accountId INTEGER,
    bookId INTEGER,
    chapter TEXT,
    chapterId TEXT,
    charIndexStart INTEGER,
    charIndexEnd INTEGER,
    type INTEGER,
    textLength INTEGER,
    selectionOuterHtml TEXT,
    selectionInnerHtml TEXT,
    selectionParentOuterHtml TEXT,
    timeStamp TEXT,
    syncIsRemoved TEXT,
    content TEXT,
    isMarkedForDeletion INTEGER,
    color TEXT,
    note TEXT,
    section TEXT,
    subsection1 TEXT,
    subsection2 TEXT,
    ignoreParentChildRelationship TEXT
);

CREATE TABLE EPubActivityHistories (
    id INTEGER PRIMARY KEY,
    syncGuid TEXT,
    groupId TEXT,
    accountId INTEGER,
    bookId INTEGER,
    chapter TEXT,
    chapterId TEXT,
    actionType INTEGER,
    timestamp TEXT,
    syncIsRemoved TEXT,
    content TEXT,
    productVersion TEXT,
    contentToUpdate TEXT,
    charIndexEnd INTEGER,
    color TEXT
);

CREATE TABLE BookHtmlPages (
    bookHtmlPageId INTEGER,
    bookId INTEGER,
    fileName TEXT,
    bodyContentForTiny TEXT,
    bodyContentWithout TEXT,
    htmlPageTitle TEXT,
    bodyContent TEXT,
    relativePathFromOpfFile TEXT
);

CREATE TABLE BookContent (
    bookId INTEGER,
    htmlPageId INTEGER,
    content TEXT
);

CREATE TABLE BookStyleSheets (
    bookStyleSheetID INTEGER,
    bookId INTEGER,
    title TEXT,
    filepath TEXT,
    originalContent TEXT,
    modifiedContent TEXT
);

CREATE TABLE BookTOC (
    bookId INTEGER,
    title TEXT,
    depth INTEGER,
    href TEXT
);

CREATE TABLE FeaturedBooksOffline (
    title TEXT,
    description TEXT
);

CREATE TABLE CategoriesOffline (
    name TEXT
);

CREATE TABLE CategoriesOfflineFrench (
    name_french TEXT
);

PRAGMA user_version = 5;
