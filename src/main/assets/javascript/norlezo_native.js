// Injected into every portal page. The native side calls
// window.Norlezo.setFileKeyValueOnInputWithId after a camera upload.
window.Norlezo = window.Norlezo || {
    setFileKeyValueOnInputWithId: function (inputId, fileKey) {
        var input = document.getElementById(inputId);
        if (!input) {
            return false;
        }
        input.value = fileKey;
        if (input.form) {
            input.form.submit();
        }
        return true;
    }
};
