(function () {
    // Reports the rule of the element the user last touched (an id "#x", or the first class and
    // its index ".x[2]") to the app, which hides and saves it when "mark as ad" is chosen.
    if (window.melsavioMarkAsAd) {
        return;
    }
    window.melsavioMarkAsAd = true;
    function ruleOf(el) {
        for (var node = el; node && node.nodeType === 1; node = node.parentNode) {
            if (node.id) {
                return '#' + node.id;
            }
            if (typeof node.className === 'string' && node.className.trim()) {
                var name = node.className.trim().split(/\s+/)[0];
                var list = document.getElementsByClassName(name);
                for (var i = 0; i < list.length; i++) {
                    if (list[i] === node) {
                        return '.' + name + '[' + i + ']';
                    }
                }
            }
        }
        return '';
    }
    function report(e) {
        if (window.melsavio && window.melsavio.markAsAd_callback) {
            window.melsavio.markAsAd_callback(ruleOf(e.target));
        }
    }
    document.addEventListener('touchstart', report, true);
    document.addEventListener('contextmenu', report, true);
})();
