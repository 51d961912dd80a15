/*
 * Chapter display and markings shared by BookView.html (reader) and ImageClickPopUpView.html
 * (popup reader). Needs bridge.js.
 *
 * A marking is kept as {guid, type, color, start, end, note, groupId}: type 1 bookmark,
 * 2 underline, 3 highlight, 4 note, 10 highlight with note; start/end are character offsets in
 * the text of the chapter element. Highlight colours are "1".."8"; the colour of a highlight is
 * also kept in its selectionOuterHtml (data-color), as addHighLightOrUnderline stores no colour.
 */
var Reader = {
    box: null,          // element that holds the chapter
    chapterId: '',      // chapter file name (orderedChapters entry)
    bookId: 0,
    userUrl: '',        // book folder on disk, ends with "/"
    marks: [],
    lastHighlight: null,  // highlight made by the Highlight tool, recoloured by later swatches
    pendingNote: null,    // selection offered to createNoteObject / createAnnotateWithNoteObject
    names: {}             // handler names that differ between the pages
};

(function () {
    var R = Reader;

    function guid() {
        return 'xxxxxxxx-xxxx-4xxx-yxxx-xxxxxxxxxxxx'.replace(/[xy]/g, function (c) {
            var r = Math.random() * 16 | 0;
            return (c === 'x' ? r : (r & 3 | 8)).toString(16);
        });
    }

    function escapeHtml(text) {
        var div = document.createElement('div');
        div.textContent = text;
        return div.innerHTML;
    }

    /** Java sends apostrophes as "&apos;" or "&apos" (no semicolon, not decoded by HTML). */
    R.fixApos = function (html) {
        return (html || '').replace(/&apos;?/g, "'");
    };

    /** Shows chapter HTML; relative image paths are resolved in the book folder. */
    R.show = function (html, css, chapterId) {
        document.getElementById('bookCss').textContent = css || '';
        R.box.innerHTML = R.fixApos(html);
        R.chapterId = chapterId;
        R.marks = [];
        R.lastHighlight = null;
        var images = R.box.querySelectorAll('img');
        for (var i = 0; i < images.length; i++) {
            var src = images[i].getAttribute('src') || '';
            if (src.indexOf(':') < 0 && src.charAt(0) !== '/') {
                images[i].setAttribute('src', 'file://' + R.userUrl + src);
            } else if (src.charAt(0) === '/') {
                images[i].setAttribute('src', 'file://' + src);
            }
        }
        window.scrollTo(0, 0);
    };

    /** The chapter's title (its first heading), or its file name when it has none. */
    R.chapterTitle = function () {
        var heading = R.box.querySelector('h1, h2, h3, h4, h5, h6');
        return heading ? heading.textContent : R.chapterId;
    };

    R.applyStyle = function (background, color, fontSize) {
        document.body.style.background = background || '#ffffff';
        document.body.style.color = color || '#000000';
        if (fontSize) {
            document.body.style.fontSize = fontSize + 'px';
        }
    };

    function offset(node, nodeOffset) {
        var range = document.createRange();
        range.setStart(R.box, 0);
        range.setEnd(node, nodeOffset);
        return range.toString().length;
    }

    /** The selection inside the chapter as {start, end, text, html}, or null. */
    R.selection = function () {
        var sel = window.getSelection();
        if (!sel.rangeCount || sel.isCollapsed) {
            return null;
        }
        var range = sel.getRangeAt(0);
        if (!R.box.contains(range.commonAncestorContainer)) {
            return null;
        }
        var div = document.createElement('div');
        div.appendChild(range.cloneContents());
        return {start: offset(range.startContainer, range.startOffset), end: offset(range.endContainer, range.endOffset),
            text: range.toString(), html: div.innerHTML, top: range.getBoundingClientRect().bottom};
    };

    function textNodes() {
        var walker = document.createTreeWalker(R.box, NodeFilter.SHOW_TEXT, null, false);
        var nodes = [];
        while (walker.nextNode()) {
            nodes.push(walker.currentNode);
        }
        return nodes;
    }

    function wrap(start, end, className, id) {
        var pos = 0;
        textNodes().forEach(function (node) {
            var length = node.length, s = Math.max(start, pos), e = Math.min(end, pos + length);
            if (s < e) {
                var part = node;
                if (s > pos) {
                    part = part.splitText(s - pos);
                }
                if (e < pos + length) {
                    part.splitText(e - s);
                }
                var span = document.createElement('span');
                span.className = 'mark ' + className;
                span.setAttribute('data-guid', id);
                part.parentNode.insertBefore(span, part);
                span.appendChild(part);
            }
            pos += length;
        });
    }

    /** Redraws every marking of the chapter. */
    R.render = function () {
        var spans = R.box.querySelectorAll('span.mark');
        for (var i = 0; i < spans.length; i++) {
            var span = spans[i];
            while (span.firstChild) {
                span.parentNode.insertBefore(span.firstChild, span);
            }
            span.parentNode.removeChild(span);
        }
        R.box.normalize();
        R.marks.forEach(function (m) {
            var cls = {1: 'bm', 2: 'ul', 3: 'hl c' + m.color, 4: 'note', 10: 'note hl c' + m.color}[m.type];
            wrap(m.start, m.type === 1 ? m.start + 1 : m.end, cls, m.guid);
        });
    };

    function find(id) {
        for (var i = 0; i < R.marks.length; i++) {
            if (R.marks[i].guid === id) {
                return R.marks[i];
            }
        }
        return null;
    }

    function remove(id) {
        R.marks = R.marks.filter(function (m) {
            return m.guid !== id;
        });
    }

    /** Reads the getMarkings answer: {"result":[Markings...],"success":true} or {}. */
    R.loadMarkings = function (answer) {
        var result = JSON.parse(answer).result || [];
        R.marks = result.map(function (m) {
            var color = m.color;
            var found = /data-color="(\d+)"/.exec(m.sectionOuterHtml || '');
            if (!color && found) {
                color = found[1];
            }
            return {guid: m.syncGuid, type: m.type, color: color || '1', start: m.charIndexStart,
                end: m.charIndexEnd, note: m.note, groupId: m.groupId};
        });
        R.render();
    };

    R.askMarkings = function (done) {
        PageBridge.callHandler('getMarkings', R.chapterId, function (answer) {
            R.loadMarkings(answer);
            if (done) {
                done();
            }
        });
    };

    function markText(m) {
        var range = document.createRange(), pos = 0, startSet = false;
        textNodes().forEach(function (node) {
            if (!startSet && m.start <= pos + node.length) {
                range.setStart(node, m.start - pos);
                startSet = true;
            }
            if (m.end <= pos + node.length && m.end >= pos) {
                range.setEnd(node, m.end - pos);
            }
            pos += node.length;
        });
        return range.toString();
    }

    /** Sends every highlight and underline of the chapter (the page's full list). */
    R.saveHighlights = function () {
        var list = R.marks.filter(function (m) {
            return m.type === 2 || m.type === 3;
        }).map(function (m) {
            var text = escapeHtml(markText(m));
            return {chapterId: R.chapterId, chapter: R.chapterTitle(), CharIndexStart: m.start, CharIndexEnd: m.end,
                section: null, selectionInnerHtml: text,
                selectionOuterHtml: '<span class="' + (m.type === 3 ? 'highlight' : 'underline') + '" data-color="' + m.color + '">' + text + '</span>',
                subSection1: null, subSection2: null, type: m.type, textLength: m.end - m.start,
                selectionParentOuterHtml: '', groupId: m.groupId || m.guid, syncGuid: m.guid};
        });
        if (list.length) {
            PageBridge.callHandler('addHighLightOrUnderline', list, function () {});
        } else {
            PageBridge.callHandler('deleteAllHighLightsAndUnderlines', R.chapterId, function () {});
        }
    };

    function addMark(type, color) {
        var sel = R.selection();
        if (!sel) {
            return null;
        }
        var m = {guid: guid(), type: type, color: color, start: sel.start, end: sel.end, groupId: null};
        R.marks.push(m);
        window.getSelection().removeAllRanges();
        R.render();
        R.saveHighlights();
        return m;
    }

    /** Note object in the keys Java's NoteDictionary reads. */
    function noteObject(type, color) {
        var sel = R.selection();
        if (!sel) {
            return null;
        }
        R.pendingNote = sel;
        return {bookId: R.bookId, chapterId: R.chapterId, chapter: R.chapterTitle(), CharIndexStart: sel.start,
            CharIndexEnd: sel.end, section: null, selectionInnerHtml: escapeHtml(sel.text), selectionOuterHtml: sel.html,
            subSection1: null, subSection2: null, type: type, content: sel.text, color: color, note: ''};
    }

    /** A HighlightDictionary from Java (addNoteOnPage, AnnotateHighlight_new, refresh). */
    function noteFromJava(h, color) {
        remove(h.syncGuid);
        R.marks.push({guid: h.syncGuid, type: h.type, color: color || h.color || '1', start: h.indexStart,
            end: h.indexEnd, note: h.note});
        R.pendingNote = null;
        R.render();
    }

    function selectedText() {
        var sel = R.selection();
        return sel ? sel.text : '';
    }

    R.registerCommonHandlers = function () {
        var on = PageBridge.registerHandler;

        on('Highlight', function (code, answer) {
            if (R.selection()) {
                R.lastHighlight = addMark(3, code);
            } else if (R.lastHighlight) {
                R.lastHighlight.color = code;
                R.render();
                R.saveHighlights();
            }
            answer('1');
        });
        on('removeHighlight', function (data, answer) {
            if (R.lastHighlight) {
                remove(R.lastHighlight.guid);
                R.lastHighlight = null;
                R.render();
                R.saveHighlights();
            }
            answer('1');
        });
        on('removeHighlightFromAnnotate', function (data, answer) {
            R.pendingNote = null;
            answer('1');
        });
        on('Underline', function (data, answer) {
            addMark(2, '');
            answer('1');
        });
        on('WebSearch', function (data, answer) {
            answer('https://www.google.com/search?q=' + encodeURIComponent(selectedText()));
        });
        on('copytoClipboard', function (data, answer) {
            var sel = R.selection();
            answer(sel ? {plainText: sel.text, textHtml: sel.html} : '');
        });
        on('shareGooglePlus', function (data, answer) {
            answer(selectedText());
        });
        on(R.names.createNote, function (data, answer) {
            answer(noteObject(4, ''));
        });
        on(R.names.createAnnotate, function (code, answer) {
            answer(noteObject(10, String(Number(code) - 5)));
        });
        on('addNoteOnPage', function (data, answer) {
            noteFromJava(JSON.parse(data));
            answer('1');
        });
        on('AnnotateHighlight_new', function (data, answer) {
            var h = JSON.parse(data);
            noteFromJava(h, h.hColor);
            answer('1');
        });
        on('refreshPageAfterNoteEdit', function (data, answer) {
            var h = JSON.parse(JSON.parse(data).contentTxt);
            var old = find(h.syncGuid);
            noteFromJava(h, old ? old.color : h.color);
            answer('1');
        });
        on('removeAnnotateWithNote', function (id, answer) {
            remove(id);
            R.render();
            answer('1');
        });
    };

    /** Taps on markings and images, and the selection tools bar. */
    R.listen = function () {
        R.box.addEventListener('click', function (event) {
            var target = event.target;
            if (target.tagName === 'IMG') {
                PageBridge.callHandler('photoClicked', {imageUrl: decodeURI(target.src).replace(/^file:\/\//, '')}, function () {});
                return;
            }
            if (target.className.indexOf && target.className.indexOf('mark') >= 0 && !R.selection()) {
                var m = find(target.getAttribute('data-guid'));
                if (!m) {
                    return;
                }
                if (m.type === 4 || m.type === 10) {
                    PageBridge.callHandler('getBookmarkById', [m.guid], function (position) {
                        PageBridge.callHandler('showExistingNotePopup', position);
                    });
                } else if (m.type === 1) {
                    remove(m.guid);
                    R.render();
                    PageBridge.callHandler('deleteBookmark', m.guid, function () {});
                } else {
                    PageBridge.callHandler('getHighlightColor', {X: Math.round(event.clientX), Y: Math.round(event.clientY)}, function (code) {
                        if (code === '9') {
                            remove(m.guid);
                        } else {
                            m.type = 3;
                            m.color = code;
                        }
                        R.render();
                        R.saveHighlights();
                    });
                }
            }
        });
        var shown = false;
        document.addEventListener('selectionchange', function () {
            var sel = R.selection();
            if (sel || shown) {
                shown = !!sel;
                PageBridge.callHandler(R.names.contextMenu, {positionTop: Math.round(sel ? sel.top : 0), shouldShow: shown}, function () {});
            }
        });
    };

    /** Scrolls to the n-th (from 0) occurrence of word in the chapter and marks it. */
    R.showWord = function (word, n) {
        var text = R.box.textContent.toLowerCase(), at = -1;
        for (var i = 0; i <= n; i++) {
            at = text.indexOf(word.toLowerCase(), at + 1);
            if (at < 0) {
                return;
            }
        }
        wrap(at, at + word.length, 'found', '');
        var found = R.box.querySelector('.found');
        if (found) {
            found.scrollIntoView();
        }
    };

    R.showMark = function (id) {
        var span = R.box.querySelector('[data-guid="' + id + '"]');
        if (span) {
            span.scrollIntoView();
        }
    };

    R.showFragment = function (href) {
        var hash = href.indexOf('#');
        var target = hash >= 0 ? document.getElementById(href.substring(hash + 1)) : null;
        if (target) {
            target.scrollIntoView();
        }
    };
})();
