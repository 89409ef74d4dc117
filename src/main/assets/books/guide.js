document.title='Reading guide';
