package com.vallevel.sync.client.engine.parser;

class WbXmlParser$Extension {
        public int page;
        public int tagDepth;    // tag depth when current extension has started

        public WbXmlParser$Extension() {            // SYNCML code page, depth 0
            this.page = 0;
            this.tagDepth = 0;
        }

        public WbXmlParser$Extension(int page, int tagDepth) {
            this.page = page;
            this.tagDepth = tagDepth;
        }
    }
